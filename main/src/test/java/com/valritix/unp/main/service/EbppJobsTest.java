/*
 * Runs the main service once for the whole class and drives it end to end through SOAP requests,
 * checking both the answers it returns and what the ebpp server recorded. Imports return a ticket
 * with a package id straight away, so tests poll with await until the server holds the charge or
 * payment, or until the package leaves status NEW. Exports, catalog imports and acknowledgments
 * are checked on the returned DOM, looked up by namespace URI. The service, the ebpp server and
 * the client endpoints are shared by all tests, so a test that stops the server or redirects an
 * endpoint restores it in a finally block.
 */
package com.valritix.unp.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valritix.ebpp.doc.transfer.client.ChargeTransferData;
import com.valritix.ebpp.doc.transfer.client.PaymetTransferMsgRqType;
import com.valritix.unp.dbaccess.dao.PackagesDao;
import com.valritix.unp.dbaccess.model.Packages;
import com.valritix.unp.stubs.ebpp.EbppStandIn;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.xml.bind.DatatypeConverter;
import javax.xml.ws.BindingProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The jobs that go through EBPP (the in-process stand-in): imports of charges and payments, exports of charges,
 * payments, quittances and catalogs, import of catalogs, acknowledgment; and the fault, timeout and refused
 * connection branches they rest on.
 */
public class EbppJobsTest extends MainServiceTestSupport {

    /**
     * Every charge and payment uses this payer identifier, and every charge uses this KBK, which
     * the catalog import also reuses as a default value.
     */
    private static final String ALT_PAYER = "1010000000000000000000001";
    private static final String KBK = "18811630020016000140";
    /**
     * Answers are searched by namespace URI and local name, so the prefixes the service chooses
     * don't matter.
     */
    private static final String CHARGES_NS = "http://roskazna.ru/fenronia/xsd/116/PGU_ChargesResponse";
    private static final String PAYMENTS_NS = "http://roskazna.ru/fenronia/xsd/116/ExportPaymentsResponse";
    private static final String QUITTANCES_NS = "http://roskazna.ru/fenronia/xsd/116/ExportQuittanceResponse";
    private static final String CATALOG_NS = "http://roskazna.ru/fenronia/xsd/116/Catalog";

    @BeforeClass
    public static void start() throws Exception {
        // Sets 2000 ms receive timeouts for the bill and document-transfer clients; the
        // silent-socket case below waits on such a timeout before its ticket comes back.
        startMainService("ebpp.bill.service.receive.timeout.milliseconds", "2000",
                "ebpp.doc.transfer.service.receive.timeout.milliseconds", "2000");
        // P00001 is the sender of every request in this class, so it is registered as participant
        // and provider before any test runs.
        participants("P00001", "1", "*");
        bsProvider("P00001", true, "АДБ", false, null, null, "7700000001", "770001001");
    }

    /**
     * The chg, pir and ds prefixes resolve only inside the package built by importDocuments. The
     * signature carries an empty QualifyingProperties, yet the first test expects the srcT sent on
     * to contain a SignatureTimeStamp.
     */
    private static String charge(String billId, String date) {
        return "<pir:Document originatorID=\"ORG001\"><chg:Charge Id=\"C" + billId + "\"><chg:SupplierBillID>" + billId
                + "</chg:SupplierBillID><chg:BillDate>" + date + "T10:00:00</chg:BillDate><chg:TotalAmount>1000</chg:TotalAmount>"
                + "<chg:Purpose>Fine</chg:Purpose><chg:KBK>" + KBK + "</chg:KBK><chg:PayerIdentifier>" + ALT_PAYER
                + "</chg:PayerIdentifier><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignedInfo/>"
                + "<ds:Object><xades:QualifyingProperties xmlns:xades=\"http://uri.etsi.org/01903/v1.1.1#\"/></ds:Object>"
                + "</ds:Signature></chg:Charge></pir:Document>";
    }

    /**
     * A final payment for billId with ChangeStatus Meaning 2; the amount varies so the quittance
     * test can check the remaining balance.
     */
    private static String payment(String billId, String guid, long amount) {
        return "<pir:Document><pi:FinalPayment><pi:SupplierBillID>" + billId + "</pi:SupplierBillID><pi:Amount>" + amount
                + "</pi:Amount><pi:PaymentDate>2024-05-02</pi:PaymentDate><pi:PayerIdentifier>" + ALT_PAYER + "</pi:PayerIdentifier>"
                + "<pi:PaymentIdentificationData><pi:SystemIdentifier>" + guid + "</pi:SystemIdentifier><pi:Bank>"
                + "<org:BIK>044525000</org:BIK></pi:Bank></pi:PaymentIdentificationData><pi:Payee><pi:PayeeINN>7700000001"
                + "</pi:PayeeINN><pi:PayeeBankAcc><org:AccountNumber>40101810000000010001</org:AccountNumber></pi:PayeeBankAcc>"
                + "</pi:Payee><pi:ChangeStatus><com:Meaning>2</com:Meaning></pi:ChangeStatus></pi:FinalPayment></pir:Document>";
    }

    /** Imports the documents: the package id of the ticket. */
    private static String importDocuments(String... documents) throws Exception {
        // Declares the document prefixes once on the package, so each charge or payment string can
        // be appended as it is.
        StringBuilder content = new StringBuilder("<md:ImportRequest><pir:Package"
                + " xmlns:pir=\"http://roskazna.ru/fenronia/xsd/116/PGU_ImportRequest\""
                + " xmlns:chg=\"http://roskazna.ru/fenronia/xsd/116/Charge\" xmlns:pi=\"http://roskazna.ru/fenronia/xsd/116/PaymentInfo\""
                + " xmlns:org=\"http://roskazna.ru/fenronia/xsd/116/Organization\" xmlns:com=\"http://roskazna.ru/fenronia/xsd/116/Common\">");
        for (String document : documents) {
            content.append(document);
        }
        Document ticket = call(request("I_1", "P00001", content.append("</pir:Package></md:ImportRequest>").toString()));
        // Code 0 only confirms that the package was accepted; transfer failures show up later in
        // the package status.
        assertEquals("0", resultCode(ticket));
        return resultData(ticket);
    }

    private static ChargeTransferData loadedCharge(final String billId) throws Exception {
        // The charge reaches the server some time after the ticket, so the lookup is polled and
        // then repeated to return the charge it found.
        await(() -> findCharge(billId) != null);
        return findCharge(billId);
    }

    private static ChargeTransferData findCharge(String billId) {
        // A linear search over what the server has received; the first charge with this bill id
        // wins, and null means it hasn't arrived yet.
        for (ChargeTransferData charge : ebpp.charges()) {
            if (charge.getSupplierBillNum().equals(billId)) {
                return charge;
            }
        }
        return null;
    }

    private static PaymetTransferMsgRqType.TransferData loadedPayment(final String billId) throws Exception {
        // Kept as a Callable so the wait and the returned result use the same lookup.
        Callable<PaymetTransferMsgRqType.TransferData> find = () -> ebpp.payments().stream()
                .filter(p -> p.getSupplierBillNum().equals(billId)).findFirst().orElse(null);
        await(() -> find.call() != null);
        return find.call();
    }

    /** Waits until the package has left status NEW and answers its status code. */
    private static String packageStatus(final String packageId) throws Exception {
        // The stored status is read through PackagesDao inside a transaction; the returned code
        // comes from a PackageStatusRequest to the service, not from the stored row.
        Callable<String> status = () -> inTransaction(() -> context.getBean(PackagesDao.class).getById(packageId).getStatus());
        await(() -> !Packages.PackageStatusCode.NEW.name().equals(status.call()));
        return resultCode(call(request("I_2", "P00001", "<md:PackageStatusRequest><psr:PackageID"
                + " xmlns:psr=\"http://roskazna.ru/fenronia/xsd/116/PackageStatusRequest\">" + packageId
                + "</psr:PackageID></md:PackageStatusRequest>")));
    }

    private static Document export(String kind, String conditions, String paging) throws Exception {
        // The conditions argument finishes the pdr:Conditions tag opened here: passing /> leaves
        // it empty, a leading attribute such as allDateCatalog ending in /> adds a flag, and
        // bills() closes it around a ChargesIdentifiers list.
        return call(request("I_3", "P00001", "<md:ExportRequest xmlns:pdr=\"http://roskazna.ru/fenronia/xsd/116/PGU_DataRequest\""
                + " kind=\"" + kind + "\"><pdr:Filter><pdr:Conditions" + conditions + "</pdr:Filter>" + paging + "</md:ExportRequest>"));
    }

    private static String bills(String... billIds) {
        // Starts with > to close the Conditions tag that export opened, and ends by closing
        // Conditions itself.
        StringBuilder conditions = new StringBuilder("><pdr:ChargesIdentifiers>");
        for (String billId : billIds) {
            conditions.append("<pdr:SupplierBillID>").append(billId).append("</pdr:SupplierBillID>");
        }
        return conditions.append("</pdr:ChargesIdentifiers></pdr:Conditions>").toString();
    }

    private static int count(Document answer, String ns, String name) {
        return answer.getElementsByTagNameNS(ns, name).getLength();
    }

    private static String attribute(Document answer, String ns, String name, String attribute) {
        // A missing element makes item(0) null and getAttribute throw; a missing attribute yields
        // an empty string, which the quittance test relies on.
        return ((Element) answer.getElementsByTagNameNS(ns, name).item(0)).getAttribute(attribute);
    }

    /**
     * Overrides the endpoint on the shared client bean; it stays in force until set back, so
     * callers reset it in finally.
     */
    private static void redirect(String client, String address) {
        ((BindingProvider) context.getBean(client)).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
    }

    @Test
    public void chargesReachEbppAndFailWhenItIsStopped() throws Exception {
        importDocuments(charge("B100", "2024-04-01"));
        ChargeTransferData charge = loadedCharge("B100");
        // The originator id comes from the Document element's originatorID attribute.
        assertEquals("ORG001", charge.getOriginatorId());
        assertEquals(1000L, charge.getAmount());
        // src holds the charge XML with its prefixes as they were sent.
        assertTrue(new String(charge.getSrc(), StandardCharsets.UTF_8).contains(">B100</chg:SupplierBillID>"));
        assertTrue(new String(charge.getSrcT(), StandardCharsets.UTF_8).contains("SignatureTimeStamp"));

        // With the server stopped, the import still answers code 0; the failure appears only in
        // the package's status and stored error code. The server is restarted on the same URL in
        // finally so later tests can use it.
        ebpp.stop();
        try {
            String packageId = importDocuments(charge("B101", "2024-04-01"));
            assertEquals("RNP0004", packageStatus(packageId));
            assertEquals("SERVICE_DOC_TRANSFER_CONNECT_EXCEPTION",
                    inTransaction(() -> context.getBean(PackagesDao.class).getById(packageId).getErrorCode()));
        } finally {
            ebpp = EbppStandIn.start(ebppUrl);
        }
    }

    @Test
    public void paymentsReachEbppWithStatusOne() throws Exception {
        importDocuments(payment("B200", "G200", 400));
        PaymetTransferMsgRqType.TransferData payment = loadedPayment("B200");
        // The payment was sent with Meaning 2, yet the server is expected to receive status 1.
        assertEquals(1, payment.getStatus().intValue());
        assertEquals("G200", payment.getPaymentIdentification().getSettlementDocGUID());
        assertTrue(new String(payment.getSrc(), StandardCharsets.UTF_8).contains(">B200</pi:SupplierBillID>"));
    }

    @Test
    public void chargesAreExported() throws Exception {
        // Two charges with the same date in one package, used for both the paging and the timeslot
        // exports.
        importDocuments(charge("B300", "2024-03-01"), charge("B301", "2024-03-01"));
        loadedCharge("B301");

        // Two matching bills and a page length of 1: one ChargeInfo comes back and hasMore is
        // true.
        Document page = export("CHARGE", bills("B300", "B301"), "<pdr:Paging pageNumber=\"1\" pageLength=\"1\"/>");
        assertEquals(1, count(page, CHARGES_NS, "ChargeInfo"));
        assertEquals("true", attribute(page, CHARGES_NS, "Charges", "hasMore"));
        // ChargeData is base64 of the stored charge XML, and page 1 holds B300.
        String chargeData = new String(DatatypeConverter.parseBase64Binary(text(page, CHARGES_NS, "ChargeData")), StandardCharsets.UTF_8);
        assertTrue(chargeData.contains(">B300</chg:SupplierBillID>"));

        // CHARGESTATUS with a one-day timeslot over the charges' bill date returns both charges on
        // one page, so hasMore is false.
        Document byTimeslot = export("CHARGESTATUS", "><pdr:Timeslot startDate=\"2024-03-01T00:00:00\" endDate=\"2024-03-02T00:00:00\"/>"
                + "</pdr:Conditions>", "");
        assertEquals(2, count(byTimeslot, CHARGES_NS, "ChargeInfo"));
        assertEquals("false", attribute(byTimeslot, CHARGES_NS, "Charges", "hasMore"));

        // No match still returns a Charges element, with hasMore false and no ChargeInfo.
        Document none = export("CHARGE", bills("B399"), "");
        assertEquals(0, count(none, CHARGES_NS, "ChargeInfo"));
        assertEquals("false", attribute(none, CHARGES_NS, "Charges", "hasMore"));

        // Conditions with no criteria at all are answered with RNP34.
        assertEquals("RNP34", resultCode(export("CHARGE", "/>", "")));
        // the stand-in refuses page 0 with EBPP0041
        assertEquals("RNP000404", resultCode(export("CHARGE", bills("B300"), "<pdr:Paging pageNumber=\"0\" pageLength=\"1\"/>")));
    }

    @Test
    public void paymentsAndQuittancesAreExported() throws Exception {
        // The charge is awaited before the payment is imported, so both are on the server before
        // any export.
        importDocuments(charge("B400", "2024-02-01"));
        loadedCharge("B400");
        importDocuments(payment("B400", "G400", 400));
        loadedPayment("B400");

        Document payments = export("PAYMENT", bills("B400"), "");
        assertEquals(1, count(payments, PAYMENTS_NS, "PaymentInfo"));
        assertEquals("1", text(payments, PAYMENTS_NS, "Name"));
        assertEquals("false", attribute(payments, PAYMENTS_NS, "Payments", "hasMore"));
        assertEquals(0, count(export("PAYMENT", bills("B499"), ""), PAYMENTS_NS, "PaymentInfo"));
        assertEquals("RNP000404", resultCode(export("PAYMENT", bills("B400"), "<pdr:Paging pageNumber=\"0\" pageLength=\"1\"/>")));

        Document quittance = export("QUITTANCE", bills("B400"), "");
        // The balance of 600 is the charge's 1000 less the 400 paid.
        assertEquals("600", text(quittance, QUITTANCES_NS, "Balance"));
        assertEquals("2", text(quittance, QUITTANCES_NS, "BillStatus"));
        assertEquals("044525000", text(quittance, "http://roskazna.ru/fenronia/xsd/116/Organization", "BIK"));
        // QUITTANCE leaves isRevoked out, so it reads as an empty string, while ALLQUITTANCE sets
        // it to false.
        assertEquals("", attribute(quittance, QUITTANCES_NS, "Quittance", "isRevoked"));
        assertEquals("false", attribute(export("ALLQUITTANCE", bills("B400"), ""), QUITTANCES_NS, "Quittance", "isRevoked"));
        assertEquals(0, count(export("QUITTANCE", bills("B499"), ""), QUITTANCES_NS, "Quittance"));
        assertEquals("RNP000404", resultCode(export("QUITTANCE", bills("B400"), "<pdr:Paging pageNumber=\"0\" pageLength=\"1\"/>")));
    }

    /**
     * Sends ServiceCatalog or Changes under ImportCatalogRequest, with one service of the given
     * code whose KBK parameter defaults to KBK.
     */
    private static Document importCatalog(String element, String revisionDate, String serviceCode) throws Exception {
        return call(request("I_4", "P00001", "<ImportCatalogRequest xmlns=\"http://roskazna.ru/fenronia/xsd/116/MessageData\"><"
                + element + " revisionDate=\"" + revisionDate + "\"><cat:Service xmlns:cat=\"" + CATALOG_NS + "\" code=\"" + serviceCode
                + "\"><cat:Name>Service</cat:Name><cat:SimpleParameter name=\"KBK\"><cat:DefaultValue>" + KBK
                + "</cat:DefaultValue></cat:SimpleParameter></cat:Service></" + element + "></ImportCatalogRequest>"));
    }

    @Test
    public void catalogIsImportedAndExported() throws Exception {
        // A successful import answers without a result code.
        assertNull(resultCode(importCatalog("ServiceCatalog", "2024-05-01T14:35:12", "S1")));
        // Importing the same service again with a later revision date is refused with R135.
        assertEquals("R135", resultCode(importCatalog("ServiceCatalog", "2024-05-02T00:00:00", "S1")));
        // Changes adds S2 alongside S1.
        assertNull(resultCode(importCatalog("Changes", "2024-05-03T09:00:00", "S2")));

        String payee = "<pdr:AdditionRestrictions><pdr:SubordinateIdList><pdr:PayeeID>P00001</pdr:PayeeID>"
                + "</pdr:SubordinateIdList></pdr:AdditionRestrictions>";
        // allDateCatalog with the payee restriction returns both services under one catalog, whose
        // revisionDate is the day of the Changes import with the time set to midnight.
        Document catalog = export("CATALOG", " allDateCatalog=\"true\"/>" + payee, "");
        assertEquals("2024-05-03T00:00:00", attribute(catalog, CATALOG_NS, "ServiceCatalog", "revisionDate"));
        assertEquals(2, count(catalog, CATALOG_NS, "Service"));
        assertEquals(KBK, text(catalog, CATALOG_NS, "DefaultValue"));

        // A timeslot covering only the day of the Changes import returns just S2.
        Document changes = export("CATALOG", "><pdr:Timeslot startDate=\"2024-05-03T00:00:00\" endDate=\"2024-05-04T00:00:00\"/>"
                + "</pdr:Conditions>", "");
        assertEquals("S2", attribute(changes, CATALOG_NS, "Service", "code"));
        // An unknown payee id is answered with RNP000400.
        assertEquals("RNP000400", resultCode(export("CATALOG", "/>" + payee.replace("P00001", "P00009"), "")));
    }

    @Test
    public void acknowledgmentIsAnsweredByEbpp() throws Exception {
        importDocuments(charge("B500", "2024-01-01"));
        // The charge and the payment are awaited first, so the server has both when it answers the
        // acknowledgment.
        loadedCharge("B500");
        importDocuments(payment("B500", "G500", 1000));
        loadedPayment("B500");

        Document acknowledged = acknowledgment("B500");
        // Success has no result code and carries one DoAcknowledgmentResponse.
        assertNull(resultCode(acknowledged));
        assertEquals(1, count(acknowledged, "http://roskazna.ru/fenronia/xsd/116/MessageData", "DoAcknowledgmentResponse"));
        // EBPP4001, charge not found
        assertEquals("7", resultCode(acknowledgment("B599")));
    }

    private static Document acknowledgment(String billId) throws Exception {
        return call(request("I_5", "P00001", "<md:DoAcknowledgmentRequest><ack:SupplierBillID"
                + " xmlns:ack=\"http://roskazna.ru/fenronia/xsd/116/DoAcknowledgment\">" + billId
                + "</ack:SupplierBillID></md:DoAcknowledgmentRequest>"));
    }

    @Test
    public void faultTimeoutAndRefusedConnectionBecomeTheirCodes() throws Exception {
        // The first import of B600 is awaited, so the second one, with the same bill id, meets the
        // existing charge.
        importDocuments(charge("B600", "2024-06-01"));
        loadedCharge("B600");
        // the stand-in refuses a known bill id with a fault
        assertEquals("RNP0007", packageStatus(importDocuments(charge("B600", "2024-06-01"))));
        // and a known payment
        importDocuments(payment("B600", "G600", 100));
        loadedPayment("B600");
        assertEquals("RNP0007", packageStatus(importDocuments(payment("B600", "G600", 100))));

        // silent stays bound but never accepts, so connections queue in its backlog and a call
        // waits for the receive timeout; closed is shut at once, so its port refuses connections.
        try (ServerSocket silent = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            String silentUrl = "http://localhost:" + silent.getLocalPort() + "/";
            String closedUrl = "http://localhost:" + closed.getLocalPort() + "/";
            closed.close();
            try {
                // A timeout on the bill client gives RNP0010; refused connections give RNP0013 for
                // payments, RNP0020 for quittances, RNP0024 for the catalog and RNP0017 for
                // acknowledgment.
                redirect("ebppBillServiceClient", silentUrl);
                assertEquals("RNP0010", resultCode(export("CHARGE", bills("B600"), "")));
                redirect("ebppPaymentServiceClient", closedUrl);
                assertEquals("RNP0013", resultCode(export("PAYMENT", bills("B600"), "")));
                redirect("ebppQuittancesServiceClient", closedUrl);
                assertEquals("RNP0020", resultCode(export("QUITTANCE", bills("B600"), "")));
                redirect("ebppCatalogServiceClient", closedUrl);
                assertEquals("RNP0024", resultCode(export("CATALOG", " allDateCatalog=\"true\"/>", "")));
                redirect("ebppAcknowledgmentServiceClient", closedUrl);
                assertEquals("RNP0017", resultCode(acknowledgment("B600")));
            } finally {
                // Each client is pointed back at its path under ebppUrl, so the tests after this
                // one reach the server again.
                redirect("ebppBillServiceClient", ebppUrl + "/BillsService");
                redirect("ebppPaymentServiceClient", ebppUrl + "/PaymentsService");
                redirect("ebppQuittancesServiceClient", ebppUrl + "/QuittancesService");
                redirect("ebppCatalogServiceClient", ebppUrl + "/CatalogService");
                redirect("ebppAcknowledgmentServiceClient", ebppUrl + "/AcknowledgmentService");
            }
        }
    }
}
