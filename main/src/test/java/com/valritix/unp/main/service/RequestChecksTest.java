/*
 * Runs the main service with signature checks on request documents and SMEV headers, and with
 * signing of both on responses. A local CryptoStandIn signs the test documents and headers and
 * checks the service's signatures. One participant, P00001, with every operation and a matching
 * active provider row, is seeded once for the class. Each test asserts the literal ResultCode the
 * service answers for one kind of request.
 */
package com.valritix.unp.main.service;

import static org.junit.Assert.assertEquals;

import com.valritix.unp.stubs.crypto.CryptoStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The checks of SecurityInInterceptor with every signature check and signing switched on.
 */
public class RequestChecksTest extends MainServiceTestSupport {

    /**
     * XML Signature namespace, expected on the signature element the service appends to
     * ResponseMessage.
     */
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * Declares the pdr prefix used by the export filter elements.
     */
    private static final String PDR = " xmlns:pdr=\"http://roskazna.ru/fenronia/xsd/116/PGU_DataRequest\"";
    /**
     * Created with new rather than started as an endpoint, so it is used in-process only, to sign
     * requests and check responses.
     */
    private static final CryptoStandIn CRYPTO = new CryptoStandIn();

    @BeforeClass
    public static void start() throws Exception {
        startMainService("sign.request.check", "true", "sign.smev.request.check", "true",
                "sign.response.make", "true", "sign.smev.response.make", "true");
        // Status 1 with operations * gives P00001 everything; the BsProviders row below uses the
        // same EBPP id.
        participants("P00001", "1", "*");
        bsProvider("P00001", true, "АДБ", false, null, null, "7700000001", "770001001");
    }

    /**
     * Adds SMEV header security over the whole envelope, so any change to the envelope after this
     * call must be signed again.
     */
    private static String signedHeader(String envelope) {
        return new String(CRYPTO.createSmevHeaderSecurity(envelope.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * Signs a single element, for the document-level signatures inside RequestMessage.
     */
    private static String signed(String element) {
        return new String(CRYPTO.signXml(element.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static String export(String exportRequest) {
        return request("I_1", "P00001", exportRequest);
    }

    @Test
    public void wrongSoapActionAndInvalidFormatAreRefused() throws Exception {
        // The header is signed once, and the same bytes are sent with no SOAPAction, with a
        // different action, and (re-signed) with ServiceName removed.
        String valid = signedHeader(export("<md:ExportRequest" + PDR + " kind=\"INCOME\"><pdr:Filter><pdr:Conditions/></pdr:Filter></md:ExportRequest>"));
        assertEquals("-11", resultCode(call(valid, null)));
        assertEquals("-11", resultCode(call(valid, "urn:other")));
        // The envelope is signed again after ServiceName is removed, so only its format differs
        // from a valid request; the expected answer is 11, not -11.
        assertEquals("11", resultCode(call(signedHeader(valid.replace("<smev:ServiceName>UNP</smev:ServiceName>", "")))));
    }

    @Test
    public void signaturesOfTheSmevHeaderAndOfTheDocumentAreChecked() throws Exception {
        String exportRequest = "<md:ExportRequest xmlns:md=\"http://roskazna.ru/fenronia/xsd/116/MessageData\"" + PDR
                + " kind=\"INCOME\"><pdr:Filter><pdr:Conditions/></pdr:Filter></md:ExportRequest>";
        String signedRequest = signed(exportRequest);
        // A signed document without a signed SMEV header gives 27.
        assertEquals("27", resultCode(call(export(signedRequest))));
        // Replacing INCOME with CHARGE after signing leaves a document signature that no longer
        // matches, which gives 13; the unaltered document gets one Incomes element back.
        assertEquals("13", resultCode(call(signedHeader(export(signedRequest.replace("INCOME", "CHARGE"))))));
        Document incomes = call(signedHeader(export(signedRequest)));
        assertEquals(1, incomes.getElementsByTagNameNS("http://roskazna.ru/fenronia/xsd/116/ExportIncomesResponse", "Incomes").getLength());

        // The catalog's name text is changed after signing, so the signature inside
        // ImportCatalogRequest no longer matches and 13 is expected again.
        String catalog = signed("<md:ServiceCatalog xmlns:md=\"http://roskazna.ru/fenronia/xsd/116/MessageData\" revisionDate=\"2024-05-01T00:00:00\">"
                + "<cat:Service xmlns:cat=\"http://roskazna.ru/fenronia/xsd/116/Catalog\" code=\"S0001\"><cat:Name>Service</cat:Name>"
                + "</cat:Service></md:ServiceCatalog>").replace(">Service<", ">Altered<");
        assertEquals("13", resultCode(call(signedHeader(request("I_1", "P00001",
                "<md:ImportCatalogRequest>" + catalog + "</md:ImportCatalogRequest>")))));
    }

    @Test
    public void chargesAndPaymentsInOneImportAreRefused() throws Exception {
        String charge = "<chg:Charge xmlns:chg=\"http://roskazna.ru/fenronia/xsd/116/Charge\" Id=\"C1\">"
                + "<chg:SupplierBillID>1</chg:SupplierBillID><chg:BillDate>2024-05-01T10:00:00</chg:BillDate>"
                + "<chg:TotalAmount>1</chg:TotalAmount><chg:Purpose>P</chg:Purpose><chg:PayerIdentifier>1</chg:PayerIdentifier></chg:Charge>";
        String payment = "<pi:FinalPayment xmlns:pi=\"http://roskazna.ru/fenronia/xsd/116/PaymentInfo\""
                + " xmlns:org=\"http://roskazna.ru/fenronia/xsd/116/Organization\" xmlns:com=\"http://roskazna.ru/fenronia/xsd/116/Common\">"
                + "<pi:SupplierBillID>1</pi:SupplierBillID><pi:Amount>1</pi:Amount><pi:PaymentDate>2024-05-02</pi:PaymentDate>"
                + "<pi:PaymentIdentificationData><pi:SystemIdentifier>1</pi:SystemIdentifier><pi:Bank><org:BIK>1</org:BIK></pi:Bank>"
                + "</pi:PaymentIdentificationData><pi:Payee><pi:PayeeINN>1</pi:PayeeINN><pi:PayeeBankAcc><org:AccountNumber>1"
                + "</org:AccountNumber></pi:PayeeBankAcc></pi:Payee><pi:ChangeStatus><com:Meaning>1</com:Meaning></pi:ChangeStatus>"
                + "</pi:FinalPayment>";
        String body = "<md:ImportRequest><pir:Package xmlns:pir=\"http://roskazna.ru/fenronia/xsd/116/PGU_ImportRequest\">"
                + "<pir:Document>" + signed(charge) + "</pir:Document><pir:Document>" + signed(payment) + "</pir:Document>"
                + "</pir:Package></md:ImportRequest>";
        // The charge and the payment each carry their own signature, so RNP0001 comes from putting
        // both kinds into one package.
        assertEquals("RNP0001", resultCode(call(signedHeader(request("I_1", "P00001", body)))));
    }

    @Test
    public void responsesCarryTheCryptoServiceSignatures() throws Exception {
        // A status query for an unknown package gives RNP0008 but still yields a signed response
        // to check.
        Document answer = call(signedHeader(request("I_1", "P00001", "<md:PackageStatusRequest><psr:PackageID"
                + " xmlns:psr=\"http://roskazna.ru/fenronia/xsd/116/PackageStatusRequest\">I_none</psr:PackageID></md:PackageStatusRequest>")));
        assertEquals("RNP0008", resultCode(answer));
        assertEquals("VALID", CRYPTO.checkSmevHeaderSecurity(serialize(answer)).getResultCode());
        Node responseMessage = answer.getElementsByTagNameNS("http://roskazna.ru/fenronia/xsd/116/Message",
                "ResponseMessage").item(0);
        // The document signature is the last child of ResponseMessage, in the XML Signature
        // namespace, and checks as VALID when that element is serialised on its own.
        assertEquals(DS_NS, responseMessage.getLastChild().getNamespaceURI());
        assertEquals("VALID", CRYPTO.checkXml(serialize(responseMessage)).getResultCode());
    }

    private static byte[] serialize(Node node) throws Exception {
        // Serialises with a default identity transformer, producing the bytes the crypto checks
        // verify.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
        return out.toByteArray();
    }
}
