/*
 * Exercises the import, package status and income export jobs that the main service handles
 * itself, for one provider, P00001. importAndStatus sends a package of income documents and takes
 * the package id from the ticket's result data. It then polls PackagesDao until the status leaves
 * NEW and asks for the package status, which entityResults reads as entityId=code pairs. Income
 * exports are built by export and judged by the number of IncometInfo elements and the hasMore
 * attribute. The main test depends on its order of steps: N1 is stored, N4 cancels it, and N5 adds
 * a second bill before any export runs.
 */
package com.valritix.unp.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.valritix.unp.dbaccess.dao.IncomesDao;
import com.valritix.unp.dbaccess.dao.PackagesDao;
import com.valritix.unp.dbaccess.model.Incomes;
import com.valritix.unp.dbaccess.model.Packages;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Import of incomes, package status and export of incomes: the jobs that stay inside the program.
 */
public class IncomesJobsTest extends MainServiceTestSupport {

    /**
     * Namespace of the EntityProcessResult elements in a package status answer.
     */
    private static final String TICKET_NS = "http://roskazna.ru/fenronia/xsd/116/Ticket";
    private static final String INCOMES_NS = "http://roskazna.ru/fenronia/xsd/116/ExportIncomesResponse";

    @BeforeClass
    public static void start() throws Exception {
        startMainService();
        participants("P00001", "1", "*");
        // P00001's INN and KPP are the payee values written into every income.
        bsProvider("P00001", true, "АДБ", false, null, null, "7700000001", "770001001");
    }

    /**
     * ConsDocNumber becomes the stored income id (read back as "0001"); the test passes Meaning
     * "1" to add an income and "2" to cancel one, and the amount and accounting document are
     * fixed.
     */
    private static String income(String id, String number, String date, String meaning, String billId, String payer) {
        return "<pir:Document><inc:Income Id=\"" + id + "\"><inc:ConsDocNumber>" + number + "</inc:ConsDocNumber>"
                + "<inc:ConsDocDate>" + date + "</inc:ConsDocDate>"
                + "<inc:Payee><inc:PayeeINN>7700000001</inc:PayeeINN><inc:PayeeKPP>770001001</inc:PayeeKPP></inc:Payee>"
                + "<inc:PaymentIdentificationData><inc:UFK>7300</inc:UFK></inc:PaymentIdentificationData>"
                + "<inc:IncomeItems><inc:IncomeItem><inc:SupplierBillID>" + billId + "</inc:SupplierBillID>"
                + "<inc:Amount>150000</inc:Amount><inc:AccDoc><inc:AccDocNo>11</inc:AccDocNo>"
                + "<inc:AccDocDate>" + date + "</inc:AccDocDate></inc:AccDoc>"
                + "<inc:Payer><inc:PayerIdentifier>" + payer + "</inc:PayerIdentifier></inc:Payer></inc:IncomeItem></inc:IncomeItems>"
                + "<inc:ChangeStatus><inc:Meaning>" + meaning + "</inc:Meaning></inc:ChangeStatus></inc:Income></pir:Document>";
    }

    /**
     * All documents go into one package under request id I_1; the pir and inc prefixes are
     * declared on Package so each document built by income resolves.
     */
    private static String importRequest(String... documents) {
        StringBuilder content = new StringBuilder("<md:ImportRequest><pir:Package"
                + " xmlns:pir=\"http://roskazna.ru/fenronia/xsd/116/PGU_ImportRequest\""
                + " xmlns:inc=\"http://roskazna.ru/fenronia/xsd/116/Income\">");
        for (String document : documents) {
            content.append(document);
        }
        return request("I_1", "P00001", content.append("</pir:Package></md:ImportRequest>").toString());
    }

    private static Document packageStatus(String packageId) throws Exception {
        return call(request("I_2", "P00001", "<md:PackageStatusRequest><psr:PackageID"
                + " xmlns:psr=\"http://roskazna.ru/fenronia/xsd/116/PackageStatusRequest\">" + packageId
                + "</psr:PackageID></md:PackageStatusRequest>"));
    }

    /** Imports the documents, waits until the package is processed and answers its status. */
    private static Document importAndStatus(String... documents) throws Exception {
        // The ticket must carry code 0, and its result data is the package id used for polling.
        Document ticket = call(importRequest(documents));
        assertEquals("0", resultCode(ticket));
        final String packageId = resultData(ticket);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inTransaction(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Each poll reads the package in a fresh transaction, so it sees the
                        // status written by the job rather than an earlier copy.
                        return !"NEW".equals(context.getBean(PackagesDao.class).getById(packageId).getStatus());
                    }
                });
            }
        });
        return packageStatus(packageId);
    }

    /**
     * Gives, e.g., "N1=0 N2=5 N3=7" in document order, or an empty string when the status has no
     * entity results.
     */
    private static String entityResults(Document status) {
        StringBuilder results = new StringBuilder();
        NodeList entities = status.getElementsByTagNameNS(TICKET_NS, "EntityProcessResult");
        for (int i = 0; i < entities.getLength(); i++) {
            Element entity = (Element) entities.item(i);
            results.append(entity.getAttribute("entityId")).append('=')
                    .append(entity.getElementsByTagNameNS(ERRINFO_NS, "ResultCode").item(0).getTextContent()).append(' ');
        }
        return results.toString().trim();
    }

    private static Document export(String conditions, String paging) throws Exception {
        return call(request("I_3", "P00001", "<md:ExportRequest xmlns:pdr=\"http://roskazna.ru/fenronia/xsd/116/PGU_DataRequest\""
                + " kind=\"INCOME\"><pdr:Filter>" + conditions + "</pdr:Filter>" + paging + "</md:ExportRequest>"));
    }

    private static int exported(Document answer) {
        // Counts the IncometInfo elements, one per exported income.
        return answer.getElementsByTagNameNS(INCOMES_NS, "IncometInfo").getLength();
    }

    private static String hasMore(Document answer) {
        // Expects the answer to contain an Incomes element; its hasMore attribute is returned as
        // text.
        return ((Element) answer.getElementsByTagNameNS(INCOMES_NS, "Incomes").item(0)).getAttribute("hasMore");
    }

    @Test
    public void incomesAreImportedCancelledReportedAndExported() throws Exception {
        Document status = importAndStatus(income("N1", "0001", "2024-05-02", "1", "BILL1", "PAYER1"),
                income("N2", "0001", "2024-05-02", "1", "BILL1", "PAYER1"),
                income("N3", "0099", "2024-05-02", "2", "BILL9", "PAYER9"));
        // N1 is stored (0); N2 repeats number 0001 with Meaning 1 and gets 5; N3 cancels 0099,
        // which was never stored, and gets 7. The results are sorted so the check does not depend
        // on their listed order.
        assertEquals("N1=0 N2=5 N3=7", sortedResults(status));

        // a cancel of the stored income replaces it: the export by bill id sees one income, the new one
        assertEquals("N4=0", entityResults(importAndStatus(income("N4", "0001", "2024-05-03", "2", "BILL1", "PAYER1"))));
        // The active income 0001 is now N4, whose cancel guid leads to the earlier income, which
        // has been made inactive.
        final Incomes cancel = inTransaction(() -> context.getBean(IncomesDao.class).findActive("0001"));
        Incomes cancelled = inTransaction(() -> context.getBean(IncomesDao.class).getById(cancel.getCancelIncGuid()));
        assertEquals("0001", cancelled.getIncomeId());
        assertFalse(cancelled.isIsActive());
        // Adds BILL2 of PAYER2, dated 4 May, for the combined and timeslot filters below.
        importAndStatus(income("N5", "0002", "2024-05-04", "1", "BILL2", "PAYER2"));

        Document byBill = export("<pdr:Conditions><pdr:ChargesIdentifiers><pdr:SupplierBillID>BILL1</pdr:SupplierBillID>"
                + "</pdr:ChargesIdentifiers></pdr:Conditions>", "");
        // Only the active income of BILL1 is exported, not the cancelled one.
        assertEquals(1, exported(byBill));
        assertEquals("false", hasMore(byBill));
        assertNotNull(text(byBill, INCOMES_NS, "IncomeData"));

        String both = "<pdr:Conditions><pdr:ChargesIdentifiers><pdr:SupplierBillID>BILL1</pdr:SupplierBillID>"
                + "</pdr:ChargesIdentifiers><pdr:Payers><pdr:PayerIdentifier>PAYER2</pdr:PayerIdentifier></pdr:Payers></pdr:Conditions>";
        // BILL1 and PAYER2 each match one income, so two matches with a page length of 1 make two
        // pages: the first reports hasMore=true and the second false.
        Document firstPage = export(both, "<pdr:Paging pageNumber=\"1\" pageLength=\"1\"/>");
        assertEquals(1, exported(firstPage));
        assertEquals("true", hasMore(firstPage));
        Document secondPage = export(both, "<pdr:Paging pageNumber=\"2\" pageLength=\"1\"/>");
        assertEquals(1, exported(secondPage));
        assertEquals("false", hasMore(secondPage));

        // The 4–5 May window holds only N5; N4 is dated 3 May.
        assertEquals(1, exported(export("<pdr:Conditions><pdr:Timeslot startDate=\"2024-05-04T00:00:00\""
                + " endDate=\"2024-05-05T00:00:00\"/></pdr:Conditions>", "")));

        // A page length of 101 is refused with RNP000410, and both allDateCatalog and service
        // codes are refused with RNP000503 for the INCOME kind.
        assertEquals("RNP000410", resultCode(export(both, "<pdr:Paging pageNumber=\"1\" pageLength=\"101\"/>")));
        assertEquals("RNP000503", resultCode(export("<pdr:Conditions allDateCatalog=\"true\"/>", "")));
        assertEquals("RNP000503", resultCode(export("<pdr:Conditions><pdr:ServicesCodesList><pdr:ServiceCode>S1</pdr:ServiceCode>"
                + "</pdr:ServicesCodesList></pdr:Conditions>", "")));
    }

    private static String sortedResults(Document status) {
        String[] results = entityResults(status).split(" ");
        // A plain string sort is enough because entity ids share the "N" prefix and have one
        // digit, e.g. N1 < N2 < N3.
        java.util.Arrays.sort(results);
        return String.join(" ", results);
    }

    /**
     * Saves a package row directly, so the status answers can be tested without running an import.
     */
    private static void storedPackage(final String id, final String status, final String errorCode) {
        inTransaction(new Callable<Object>() {
            @Override
            public Object call() {
                Packages p = new Packages();
                p.setId(id);
                p.setStatus(status);
                p.setErrorCode(errorCode);
                p.setInsertDate(new Date());
                context.getBean(PackagesDao.class).save(p);
                return null;
            }
        });
    }

    @Test
    public void packageStatusReportsUnknownUnfinishedAndFailedPackages() throws Exception {
        // An unknown id gives RNP0008, a NEW package 50, an ERROR with a connect error code
        // RNP0004, and an ERROR with SYSTEM_EXCEPTION 1.
        assertEquals("RNP0008", resultCode(packageStatus("I_unknown")));
        storedPackage("I_new", "NEW", null);
        assertEquals("50", resultCode(packageStatus("I_new")));
        storedPackage("I_failed", "ERROR", "SERVICE_DOC_TRANSFER_CONNECT_EXCEPTION");
        assertEquals("RNP0004", resultCode(packageStatus("I_failed")));
        storedPackage("I_crashed", "ERROR", "SYSTEM_EXCEPTION");
        assertEquals("1", resultCode(packageStatus("I_crashed")));
    }
}
