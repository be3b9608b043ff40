/*
 * Starts an in-process FENRONIA service that answers from charge, payment and quittance documents
 * written to a temporary folder. It then starts the main service pointed at that service with a
 * 2000 ms receive timeout and registers three providers that differ in their flags and FENRONIA
 * participant id. Setup also loads service SRV1 and charges B1 and B2 of payer 77 into EBPP
 * through real import requests, and waits until both charges are stored, because the exports by
 * payer and by service code depend on them. Each test builds a request with export, ack or
 * request, sends it with call, and uses forwarded to tell the FENRONIA service's answer from the
 * program's own. The failure test points the shared client bean at other addresses and restores it
 * in finally, so later tests still reach the in-process service.
 */
package com.valritix.unp.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.ServicesDao;
import com.valritix.unp.dbaccess.model.Charges;
import com.valritix.unp.dbaccess.model.ParametersDefinitions;
import com.valritix.unp.dbaccess.model.Services;
import com.valritix.unp.stubs.crypto.CryptoStandIn;
import com.valritix.unp.stubs.fenronia.FenroniaStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

/**
 * Requests forwarded to the FENRONIA service (its stand-in in-process, answering from a folder of small documents):
 * exports of duplicate providers and of the temp-charging kinds, exports by a payer identifier (the bills found in
 * EBPP), exports by one service code, acknowledgments, certificate imports and charge creations, what an unreachable,
 * slow or failing service gives, and the rules that keep requests here.
 */
public class FenroniaForwardingTest extends MainServiceTestSupport {

    /**
     * Namespace of the ResponseMessage element whose senderIdentifier tells forwarded answers from
     * local ones.
     */
    private static final String MSG_NS = "http://roskazna.ru/fenronia/xsd/116/Message";
    private static final String KBK = "18210803010011000110";
    /**
     * May window: charge B1 (2 May) falls inside it and B2 (10 June) does not, which is why a
     * CHARGE export with this timeslot expects [B1] alone.
     */
    private static final String TIMESLOT_MAY = "<pdr:Timeslot startDate=\"2024-05-01T00:00:00\" endDate=\"2024-05-31T23:59:59\"/>";

    /**
     * Payer 77 matches the PayerIdentifier of both charges built by charge(String, String); tests
     * replace 77 with 78 to ask for a payer with no bills.
     */
    private static final String PAYER = "<pdr:Payers><pdr:PayerIdentification serviceCode=\"SRV1\"><com:SimpleParameter"
            + " name=\"UnifiedPayerIdentifier\" isId=\"1\"><com:Value>77</com:Value></com:SimpleParameter></pdr:PayerIdentification></pdr:Payers>";

    /**
     * Kept so stop() can shut the endpoint down; fenroniaUrl is kept so the failure test can
     * restore the client's address afterwards.
     */
    private static Endpoint fenronia;
    private static String fenroniaUrl;

    @BeforeClass
    public static void start() throws Exception {
        // The service reads its answers from the charges, payments and quittances subfolders;
        // payment 2 differs from payment 1 in KBK and payee INN, so a search by SRV1's KBK and
        // DUP001's INN can match only B1.
        File folder = Files.createTempDirectory("fenronia").toFile();
        write(folder, "charges/1.xml", charge("B1", "2024-05-02T09:00:00"));
        write(folder, "charges/2.xml", charge("B2", "2024-06-10T09:00:00"));
        write(folder, "payments/1.xml", payment("B1", "U1", KBK, "7700000001"));
        write(folder, "payments/2.xml", payment("B2", "U2", "18210803010011000999", "7700000002"));
        write(folder, "quittances/1.xml", quittance("B1", "U1"));
        write(folder, "quittances/2.xml", quittance("B2", "U2"));
        // freePort supplies the port before anything listens on it, and the same URL is handed to
        // both the in-process service and the main service.
        fenroniaUrl = "http://localhost:" + freePort() + "/SmevFENRONIAService";
        fenronia = FenroniaStandIn.start(fenroniaUrl, folder.getPath());
        // The 2000 ms receive timeout is below the 3000 ms sleep of the slow handler in
        // anUnreachableSlowOrFailingServiceGivesItsTicket.
        startMainService("rnip.fenronia.service.url", fenroniaUrl, "rnip.fenronia.service.receive.timeout.milliseconds", "2000");
        participants("DUP001", "1", "*", "LOC001", "1", "*", "NOID01", "1", "*");
        // DUP001 is sent under FENRONIA participant FNR001 with role 3 (asserted in the failure
        // test); LOC001 differs in the fourth argument, and NOID01 has no participant id or role,
        // which gives RNP0033.
        bsProvider("DUP001", true, "АДБ", true, "FNR001", "3", "7700000001", "770001001");
        bsProvider("LOC001", true, "АДБ", false, "FNR002", "3", "7700000002", "770001001");
        bsProvider("NOID01", true, "АДБ", true, null, null, "7700000003", "770001001");
        // SRV1 carries the real KBK and SRV0 has KBK "0", serving as a service with no usable KBK;
        // B9 is stored as a duplicate charge and B8 is not, so acknowledgments of the two take
        // different paths.
        inTransaction(new Callable<Object>() {
            @Override
            public Object call() {
                service("SRV1", KBK);
                service("SRV0", "0");
                charge("B9", true);
                charge("B8", false);
                return null;
            }
        });
        // EBPP knows the service SRV1 and the charges B1 and B2 of payer 77
        call(request("I_1", "DUP001", "<ImportCatalogRequest xmlns=\"http://roskazna.ru/fenronia/xsd/116/"
                + "MessageData\"><ServiceCatalog revisionDate=\"2024-05-01T00:00:00\"><cat:Service code=\"SRV1\""
                + " xmlns:cat=\"http://roskazna.ru/fenronia/xsd/116/Catalog\"><cat:Name>S</cat:Name><cat:SimpleParameter name=\"KBK\">"
                + "<cat:DefaultValue>" + KBK + "</cat:DefaultValue></cat:SimpleParameter></cat:Service></ServiceCatalog>"
                + "</ImportCatalogRequest>"));
        // Imports both charges in one package and expects result code 0 on the ticket; processing
        // continues afterwards, so the await below is needed.
        assertEquals("0", resultCode(call(request("I_2", "DUP001", "<md:ImportRequest><pir:Package"
                + " xmlns:pir=\"http://roskazna.ru/fenronia/xsd/116/PGU_ImportRequest\"><pir:Document>" + charge("B1", "2024-05-02T09:00:00")
                + "</pir:Document><pir:Document>" + charge("B2", "2024-06-10T09:00:00") + "</pir:Document></pir:Package></md:ImportRequest>"))));
        // Blocks until EBPP holds both charges, so exports by payer 77 never run before EBPP knows
        // its bills.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ebpp.charges().size() == 2;
            }
        });
    }

    /**
     * Saves an active charge directly through ChargesDao, using the bill id as its guid; this
     * overload differs from the XML-building charge(String, String) in its boolean second
     * argument.
     */
    private static void charge(String billId, boolean duplicate) {
        Charges charge = new Charges();
        charge.setGuid(billId);
        charge.setBillId(billId);
        charge.setIsActive(true);
        charge.setIsDuplicate(duplicate);
        context.getBean(ChargesDao.class).save(charge);
    }

    @AfterClass
    public static void stop() {
        fenronia.stop();
    }

    /**
     * Builds an active service owned by provider DUP001 with one KBK parameter definition, whose
     * guid is the code plus "KBK", e.g. "SRV1KBK"; the parameter is linked both ways before save.
     */
    private static void service(String code, String kbk) {
        Services service = new Services();
        service.setGuid(code);
        service.setCode(code);
        service.setIsActive(true);
        service.setServicesProviders(context.getBean(BsProvidersDao.class).getByEbppId("DUP001"));
        ParametersDefinitions parameter = new ParametersDefinitions();
        parameter.setGuid(code + "KBK");
        parameter.setName("KBK");
        parameter.setDefaultValue(kbk);
        parameter.setServices(service);
        service.getParametersDefinitionses().add(parameter);
        context.getBean(ServicesDao.class).save(service);
    }

    private static void write(File folder, String path, String xml) throws Exception {
        File file = new File(folder, path);
        // Creates the subfolder, e.g. charges, since the temporary folder starts empty.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every charge has amount 100, the shared KBK and payer 77; only the bill id and date vary.
     */
    private static String charge(String billId, String date) {
        return "<chg:Charge xmlns:chg=\"http://roskazna.ru/fenronia/xsd/116/Charge\"><chg:SupplierBillID>" + billId
                + "</chg:SupplierBillID><chg:BillDate>" + date + "</chg:BillDate><chg:TotalAmount>100</chg:TotalAmount>"
                + "<chg:Purpose>P</chg:Purpose><chg:KBK>" + KBK + "</chg:KBK><chg:PayerIdentifier>77</chg:PayerIdentifier></chg:Charge>";
    }

    /**
     * Payment with a given KBK and payee INN; the KPP 770001001 is the same for all three
     * providers.
     */
    private static String payment(String billId, String uip, String kbk, String inn) {
        return "<pi:FinalPayment xmlns:pi=\"http://roskazna.ru/fenronia/xsd/116/PaymentInfo\""
                + " xmlns:org=\"http://roskazna.ru/fenronia/xsd/116/Organization\" xmlns:com=\"http://roskazna.ru/fenronia/xsd/116/Common\">"
                + "<pi:SupplierBillID>" + billId + "</pi:SupplierBillID><pi:Amount>100</pi:Amount><pi:PaymentDate>2024-05-03</pi:PaymentDate>"
                + "<pi:KBK>" + kbk + "</pi:KBK><pi:PaymentIdentificationData><pi:SystemIdentifier>" + uip + "</pi:SystemIdentifier>"
                + "</pi:PaymentIdentificationData><pi:Payee><pi:PayeeINN>" + inn + "</pi:PayeeINN><pi:PayeeKPP>770001001</pi:PayeeKPP>"
                + "<pi:PayeeBankAcc><org:AccountNumber>40101</org:AccountNumber></pi:PayeeBankAcc></pi:Payee>"
                + "<pi:ChangeStatus><com:Meaning>1</com:Meaning></pi:ChangeStatus></pi:FinalPayment>";
    }

    private static String quittance(String billId, String uip) {
        return "<eqr:Quittance xmlns:eqr=\"http://roskazna.ru/fenronia/xsd/116/ExportQuittanceResponse\""
                + " xmlns:pi=\"http://roskazna.ru/fenronia/xsd/116/PaymentInfo\"><eqr:SupplierBillID>" + billId + "</eqr:SupplierBillID>"
                + "<eqr:CreationDate>2024-05-03T12:00:00</eqr:CreationDate><eqr:BillStatus>1</eqr:BillStatus><eqr:PaymentIdentificationData>"
                + "<pi:SystemIdentifier>" + uip + "</pi:SystemIdentifier></eqr:PaymentIdentificationData></eqr:Quittance>";
    }

    private static Document export(String rqId, String sender, String kind, String conditions) throws Exception {
        return export(rqId, sender, kind, conditions, "");
    }

    /**
     * Conditions go inside Filter and the paging element follows Filter; an empty paging string
     * leaves the page size to the service.
     */
    private static Document export(String rqId, String sender, String kind, String conditions, String paging) throws Exception {
        return call(request(rqId, sender, "<md:ExportRequest xmlns:pdr=\"http://roskazna.ru/fenronia/xsd/116/PGU_DataRequest\""
                + " xmlns:com=\"http://roskazna.ru/fenronia/xsd/116/Common\" kind=\"" + kind + "\"><pdr:Filter><pdr:Conditions>"
                + conditions + "</pdr:Conditions></pdr:Filter>" + paging + "</md:ExportRequest>"));
    }

    private static String ack(String rqId, String sender, String billId) throws Exception {
        return request(rqId, sender, "<md:DoAcknowledgmentRequest><ack:SupplierBillID"
                + " xmlns:ack=\"http://roskazna.ru/fenronia/xsd/116/DoAcknowledgment\">" + billId
                + "</ack:SupplierBillID></md:DoAcknowledgmentRequest>");
    }

    /**
     * For example serviceCodes("SRV1", "SRV0") gives a ServicesCodesList with two ServiceCode
     * elements, the several-codes case that stays local.
     */
    private static String serviceCodes(String... codes) {
        StringBuilder list = new StringBuilder("<pdr:ServicesCodesList>");
        for (String code : codes) {
            list.append("<pdr:ServiceCode>").append(code).append("</pdr:ServiceCode>");
        }
        return list.append("</pdr:ServicesCodesList>").toString();
    }

    /** Whether the answer is the FENRONIA service's (the stand-in signs its ResponseMessage as FENRONIA). */
    private static boolean forwarded(Document answer) {
        // Reads only the first ResponseMessage, so the answer must contain one; any sender other
        // than FENRONIA counts as a local answer.
        return "FENRONIA".equals(((Element) answer.getElementsByTagNameNS(MSG_NS, "ResponseMessage").item(0))
                .getAttribute("senderIdentifier"));
    }

    /** Bill ids of the exported charges or payments (in their decoded documents) or quittances, and hasMore. */
    private static String exported(Document answer) {
        // Walks every element in any namespace; hasMore appends each element's attribute, and
        // since absent attributes add an empty string, an answer with one hasMore attribute yields
        // just "true" or "false".
        List<String> billIds = new ArrayList<>();
        String hasMore = "";
        NodeList elements = answer.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            hasMore += element.getAttribute("hasMore");
            // Charges and payments arrive Base64-encoded inside ChargeData or PaymentData, so the
            // bill id is taken from the decoded text; quittances carry SupplierBillID as a plain
            // element.
            if (element.getLocalName().matches("ChargeData|PaymentData")) {
                String document = new String(Base64.getDecoder().decode(element.getTextContent()), StandardCharsets.UTF_8);
                // In "<chg:SupplierBillID>B1</chg:SupplierBillID><chg:BillDate>…" only the opening
                // tag is followed by text other than "<", so the regex yields "B1".
                billIds.add(document.replaceAll("(?s).*SupplierBillID>([^<]+)<.*", "$1"));
            } else if ("SupplierBillID".equals(element.getLocalName())) {
                billIds.add(element.getTextContent());
            }
        }
        // Gives, e.g., "[B1, B2] hasMore=false", which lets one assertion check both the ids and
        // the paging flag.
        return billIds + " hasMore=" + hasMore;
    }

    @Test
    public void exportsOfDuplicateProvidersAndTempChargingKindsAreAnsweredByTheService() throws Exception {
        // A duplicate provider's CHARGE export for May is answered by the FENRONIA service with B1
        // only.
        Document charges = export("G_1", "DUP001", "CHARGE", TIMESLOT_MAY);
        assertTrue(forwarded(charges));
        assertEquals("[B1] hasMore=false", exported(charges));
        // whatever the provider
        assertEquals("[B1, B2] hasMore=false", exported(export("G_2", "LOC001", "TEMP-CHARGING",
                "<pdr:ChargesIdentifiers><pdr:SupplierBillID>B1</pdr:SupplierBillID><pdr:SupplierBillID>B2</pdr:SupplierBillID>"
                        + "</pdr:ChargesIdentifiers>")));
        // NOID01 has no FENRONIA participant id, so its export gets RNP0033 instead of being
        // forwarded.
        assertEquals("RNP0033", resultCode(export("G_3", "NOID01", "CHARGE", TIMESLOT_MAY)));
    }

    @Test
    public void exportsByAPayerIdentifierAskTheServiceForTheBillsEbppKnows() throws Exception {
        // Two bills of payer 77 exist, so a first page of length 1 holds B1 and reports
        // hasMore=true.
        String firstOfOne = "<pdr:Paging pageNumber=\"1\" pageLength=\"1\"/>";
        Document charges = export("G_1", "LOC001", "CHARGE", PAYER, firstOfOne);
        assertTrue(forwarded(charges));
        assertEquals("[B1] hasMore=true", exported(charges));
        // Without paging both bills come back in a single page.
        assertEquals("[B1, B2] hasMore=false", exported(export("G_2", "DUP001", "CHARGE", PAYER)));
        assertEquals("[B1] hasMore=true", exported(export("G_3", "DUP001", "PAYMENT", PAYER, firstOfOne)));
        // no bill of that payer: the program's empty answer
        for (Document empty : new Document[] {export("G_4", "DUP001", "CHARGE", PAYER.replace("77", "78")),
                export("G_5", "DUP001", "PAYMENT", PAYER.replace("77", "78"))}) {
            assertFalse(forwarded(empty));
            assertEquals("[] hasMore=false", exported(empty));
        }
    }

    @Test
    public void paymentsAndQuittancesByOneServiceCodeAreAskedByItsKbkAndPayee() throws Exception {
        // Payments and quittances by SRV1 both answer B1 alone, since only payment 1 carries
        // SRV1's KBK and DUP001's payee INN.
        assertEquals("[B1] hasMore=false", exported(export("G_4", "DUP001", "PAYMENT", serviceCodes("SRV1"))));
        assertEquals("[B1] hasMore=false", exported(export("G_5", "DUP001", "ALLQUITTANCE", serviceCodes("SRV1"))));
        // unknown code, several codes, a service without KBK: an empty answer of the program
        for (Document empty : new Document[] {export("G_6", "DUP001", "PAYMENT", serviceCodes("SRV7")),
                export("G_7", "DUP001", "PAYMENT", serviceCodes("SRV1", "SRV0")),
                export("G_8", "DUP001", "QUITTANCE", serviceCodes("SRV0"))}) {
            assertFalse(forwarded(empty));
            assertEquals("[] hasMore=false", exported(empty));
        }
    }

    @Test
    public void acknowledgmentsCertificatesAndChargeCreationsAreAnsweredByTheService() throws Exception {
        // The acknowledgment answer has code 0 and result data repeating the bill id, both for a
        // bill EBPP never loaded and for duplicate charge B9.
        Document notLoaded = call(ack("G_9", "DUP001", "ChargeNotLoaded"));
        assertEquals("0 ChargeNotLoaded", resultCode(notLoaded) + " " + resultData(notLoaded));
        Document duplicateCharge = call(ack("G_10", "DUP001", "B9"));
        assertEquals("0 B9", resultCode(duplicateCharge) + " " + resultData(duplicateCharge));
        // Bodies without content are still forwarded and answered with code 0.
        Document certificate = call(request("G_11", "DUP001", "<md:ImportCertificateRequest/>"));
        assertTrue(forwarded(certificate));
        assertEquals("0", resultCode(certificate));
        Document creation = call(request("G_12", "DUP001", "<md:ChargeCreationRequest/>"));
        assertTrue(forwarded(creation));
        assertEquals("0", resultCode(creation));
    }

    @Test
    public void anUnreachableSlowOrFailingServiceGivesItsTicket() throws Exception {
        // Collects every request body the failing server receives; a body containing SLOW is held
        // 3000 ms, beyond the 2000 ms timeout, and every request ends with status 500 and no body.
        final StringBuilder received = new StringBuilder();
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.append(IOUtils.toString(in, StandardCharsets.UTF_8));
                Thread.sleep(received.indexOf("SLOW") > 0 ? 3000 : 0);
                exchange.sendResponseHeaders(500, -1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        failing.start();
        // Changing this shared client's endpoint address redirects every forwarded call until the
        // finally block restores it.
        BindingProvider client = (BindingProvider) context.getBean("fenroNiaServiceClient");
        try {
            // Nothing listens on a fresh free port, so the call cannot connect and the export gets
            // RNP0027.
            client.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, "http://localhost:" + freePort() + "/none");
            assertEquals("RNP0027", resultCode(export("G_13", "DUP001", "CHARGE", TIMESLOT_MAY)));

            client.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                    "http://localhost:" + failing.getAddress().getPort() + "/fenronia");
            // The request body is signed first, so the check below can show the signature is
            // dropped when forwarding.
            String signedAck = new String(new CryptoStandIn().signXml(("<md:DoAcknowledgmentRequest"
                    + " xmlns:md=\"http://roskazna.ru/fenronia/xsd/116/MessageData\"><ack:SupplierBillID"
                    + " xmlns:ack=\"http://roskazna.ru/fenronia/xsd/116/DoAcknowledgment\">ChargeNotLoaded</ack:SupplierBillID>"
                    + "</md:DoAcknowledgmentRequest>").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // The status 500 reply gives RNP0029.
            assertEquals("RNP0029", resultCode(call(request("G_14", "DUP001", signedAck))));
            // sent under the program's SMEV header, as the provider's FENRONIA participant, without its signature
            assertTrue(received.toString(), received.indexOf("Code>UNP001<") > 0
                    && received.indexOf("Code>FENRONIA<") > 0 && received.indexOf("senderIdentifier=\"FNR001\"") > 0
                    && received.indexOf("senderRole=\"3\"") > 0 && received.indexOf("ChargeNotLoaded") > 0
                    && received.indexOf("Signature") < 0);

            // The SLOW bill id makes the handler sleep past the receive timeout, giving RNP0028.
            assertEquals("RNP0028", resultCode(export("G_15", "DUP001", "TEMP-CHARGING",
                    "<pdr:ChargesIdentifiers><pdr:SupplierBillID>SLOW</pdr:SupplierBillID></pdr:ChargesIdentifiers>")));
        } finally {
            // Restoring the in-process address keeps the other tests forwarding to the document
            // folder.
            client.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, fenroniaUrl);
            failing.stop(0);
        }
    }

    @Test
    public void requestsAreForwardedOnlyAsTheRulesSay() throws Exception {
        // request ids starting with "I", providers not marked duplicate, charge kinds with service codes, payer
        // identifications, acknowledgments of a charge kept here
        assertFalse(forwarded(export("I_1", "DUP001", "CHARGE", TIMESLOT_MAY)));
        assertFalse(forwarded(export("G_1", "LOC001", "PAYMENT", TIMESLOT_MAY)));
        assertFalse(forwarded(export("G_1", "DUP001", "CHARGE", serviceCodes("SRV1"))));
        assertFalse(forwarded(export("G_1", "DUP001", "QUITTANCE", PAYER)));
        assertFalse(forwarded(call(ack("G_1", "DUP001", "B8"))));
        assertFalse(forwarded(call(ack("G_1", "LOC001", "ChargeNotLoaded"))));
        // A certificate import under an I_ request id, and a charge creation from non-duplicate
        // LOC001, are both refused with RNP0002 instead of being kept here.
        assertEquals("RNP0002", resultCode(call(request("I_1", "DUP001", "<md:ImportCertificateRequest/>"))));
        assertEquals("RNP0002", resultCode(call(request("G_1", "LOC001", "<md:ChargeCreationRequest/>"))));
        // An acknowledgment from NOID01 fails the same way as its export, with RNP0033.
        assertEquals("RNP0033", resultCode(call(ack("G_1", "NOID01", "ChargeNotLoaded"))));
    }

    @Test
    public void exportsByAPayerIdentifierAskForAtMostOneHundred() throws Exception {
        // A page length of 101 is one over the limit of one hundred; CHARGE and PAYMENT exports
        // both give RNP000410.
        String paging = "<pdr:Paging pageNumber=\"1\" pageLength=\"101\"/>";
        assertEquals("RNP000410", resultCode(export("G_1", "LOC001", "CHARGE", PAYER, paging)));
        assertEquals("RNP000410", resultCode(export("G_1", "LOC001", "PAYMENT", PAYER, paging)));
    }
}
