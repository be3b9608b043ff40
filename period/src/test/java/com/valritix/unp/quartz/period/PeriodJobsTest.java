package com.valritix.unp.quartz.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.PaymentsDao;
import com.valritix.unp.dbaccess.dao.PaymentsToChargeDao;
import com.valritix.unp.dbaccess.dao.RnpPeriodJobsDao;
import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.Charges;
import com.valritix.unp.dbaccess.model.RnpPeriodJobs;
import com.valritix.unp.quartz.period.scheduler.MainPeriodScheduler;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The automatic and the manual export, run as a user runs them, against the FENRONIA stand-in's documents of
 * 2 May 2024: two payments of provider BSP1 (one changed) and the quittance of the first one.
 */
public class PeriodJobsTest extends PeriodTestSupport {

    /**
     * Day.month.year with milliseconds, the same pattern the start.json date parameters use, so
     * expected dates are written the same way.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

    @BeforeClass
    public static void start() throws Exception {
        startPeriod();
        // Both payments carry 770001001, the KPP given to BSP1 below, and U1 and U2 as their
        // identifiers.
        FileUtils.writeStringToFile(new File(folder, "payments/p1.xml"), payment("U1", "2024-05-02", 150000, "770001001", "1"),
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, "payments/p2.xml"), payment("U2", "2024-05-02", 150000, "770001001", "2"),
                StandardCharsets.UTF_8);
        // The quittance links bill B1 to U1, the first payment; charge CH1 with bill B1 is saved
        // below, and autoRun's count of one PaymentsToCharge row checks that link.
        FileUtils.writeStringToFile(new File(folder, "quittances/q1.xml"), "<eqr:Quittance"
                + " xmlns:eqr=\"http://roskazna.ru/fenronia/xsd/116/ExportQuittanceResponse\""
                + " xmlns:pi=\"http://roskazna.ru/fenronia/xsd/116/PaymentInfo\" isRevoked=\"false\">"
                + "<eqr:SupplierBillID>B1</eqr:SupplierBillID><eqr:CreationDate>2024-05-02T12:00:00</eqr:CreationDate>"
                + "<eqr:BillStatus>1</eqr:BillStatus><eqr:Balance>0</eqr:Balance><eqr:PaymentIdentificationData>"
                + "<pi:SystemIdentifier>U1</pi:SystemIdentifier></eqr:PaymentIdentificationData></eqr:Quittance>",
                StandardCharsets.UTF_8);
        inTransaction(new Callable<Object>() {
            @Override
            public Object call() {
                // BSP1 and BSP4 are saved as duplicates and BSP2 is not; each gets S plus its guid
                // as sender id.
                context.getBean(BsProvidersDao.class).save(provider("BSP1", true, "7700000001", "770001001"));
                context.getBean(BsProvidersDao.class).save(provider("BSP2", false, "7700000002", "770002001"));
                context.getBean(BsProvidersDao.class).save(provider("BSP4", true, "7700000004", "770004001"));
                // BSP3 is a duplicate, but its sender id is a single blank, one of the cases
                // manualRunViaStartJson expects to end in ERROR.
                BsProviders noSender = provider("BSP3", true, "7700000003", "770003001");
                noSender.setUnifoSenderId(" ");
                context.getBean(BsProvidersDao.class).save(noSender);
                Charges charge = new Charges();
                charge.setGuid("CH1");
                charge.setBillId("B1");
                charge.setIsActive(true);
                charge.setIsDuplicate(true);
                context.getBean(ChargesDao.class).save(charge);
                return null;
            }
        });
    }

    /**
     * The sender id is always S plus the guid, for example SBSP1, which manualRunViaStartJson
     * expects to find in the recorded request.
     */
    private static BsProviders provider(String guid, boolean duplicate, String inn, String kpp) {
        BsProviders provider = new BsProviders(guid);
        provider.setEbppId(guid);
        provider.setIsDuplicate(duplicate);
        provider.setUnifoSenderId("S" + guid);
        provider.setInn(inn);
        provider.setKpp(kpp);
        return provider;
    }

    private static Date date(String text) throws Exception {
        return FORMAT.parse(text);
    }

    /** The last job of that type (and user), loaded with its provider. */
    private static RnpPeriodJobs job(final String type, final String userGuid) {
        // Scans every job and keeps the one with the latest insert date among those of the given
        // type and, when userGuid is not null, of that user; returns null when no job matches.
        return inTransaction(new Callable<RnpPeriodJobs>() {
            @Override
            public RnpPeriodJobs call() {
                RnpPeriodJobs last = null;
                for (RnpPeriodJobs job : context.getBean(RnpPeriodJobsDao.class).getAll()) {
                    if (type.equals(job.getType()) && (userGuid == null || userGuid.equals(job.getUserGuid()))
                            && (last == null || job.getInsertDate().after(last.getInsertDate()))) {
                        last = job;
                    }
                }
                return last;
            }
        });
    }

    /** Calls start.json with the given query and answers "status body". */
    private static String start(String... nameValues) throws Exception {
        // The first pair opens the query with ? and later pairs with &; each value is URL-encoded,
        // so the spaces in the dates become +.
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "start.json" + query).openConnection();
        // The body is read only below status 400, so a refused request comes back as the status
        // and a trailing space, for example "400 ".
        int status = connection.getResponseCode();
        return status + " " + (status < 400 ? IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8) : "");
    }

    /** A manual export of 2 May 2024 by the user (for the provider, when given); waits for its outcome. */
    private static RnpPeriodJobs manual(final String userGuid, String endDate, String providerGuid) throws Exception {
        // The endpoint answers result 0 when it accepts the request; the export's outcome is found
        // only by polling the job afterwards.
        assertEquals("200 {\"result\":\"0\"}", providerGuid == null
                ? start("startDate", "02.05.2024 00:00:00.000", "endDate", endDate, "userGuid", userGuid)
                : start("startDate", "02.05.2024 00:00:00.000", "endDate", endDate, "userGuid", userGuid, "providerGuid", providerGuid));
        return finished(userGuid);
    }

    /** The manual job of the user, once it has left IN_PROC. */
    private static RnpPeriodJobs finished(final String userGuid) throws Exception {
        // Waits up to about 10 seconds for the user's newest MANUAL job to leave IN_PROC; if it
        // never does, the job is returned still IN_PROC and the caller's status assertion fails.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"IN_PROC".equals(job("MANUAL", userGuid).getStatus());
            }
        });
        return job("MANUAL", userGuid);
    }

    private static int count(final Class<?> dao) {
        return inTransaction(new Callable<Integer>() {
            @Override
            public Integer call() {
                // Casts the DAO bean to CommonCRUDDao and counts every row that getAll returns; a
                // bean of any other type fails with ClassCastException.
                return ((com.valritix.unp.dbaccess.dao.common.CommonCRUDDao<?>) context.getBean(dao)).getAll().size();
            }
        });
    }

    @Test
    public void autoRunExportsTheFinishedIntervalPageByPage() throws Exception {
        // The last export is set to the final millisecond of the day before the documents, with a
        // 300 s delay and an 86400 s interval. The run exports the next whole day: it starts 1 ms
        // after the old date and ends exactly one interval later, which becomes the new last
        // export date.
        periodSettings(date("01.05.2024 23:59:59.999"), 300, 86400);
        context.getBean(MainPeriodScheduler.class).doSchedule();
        RnpPeriodJobs job = job("AUTO", null);
        assertEquals("SUCCESS", job.getStatus());
        assertEquals(date("02.05.2024 00:00:00.000"), new Date(job.getStartDate().getTime()));
        assertTrue(job.getLastRequest().contains("ALLQUITTANCE"));
        assertEquals(date("02.05.2024 23:59:59.999"), new Date(periodSettings().getLastExportDate().getTime()));
        // Both payment files are imported, and the quittance links U1 to charge CH1, giving one
        // PaymentsToCharge row.
        assertEquals(2, count(PaymentsDao.class));
        assertEquals(1, count(PaymentsToChargeDao.class));
    }

    @Test
    public void lastExportDateMovesOnlyOnceTheIntervalHasEndedDelayAgo() throws Exception {
        // The last export is 3840 s ago (3600 interval plus 300 delay minus 60), so the interval
        // ended only 240 s ago, less than the delay, and the date must not move.
        Date notYet = new Date(System.currentTimeMillis() - (3600 + 300 - 60) * 1000L);
        periodSettings(notYet, 300, 3600);
        context.getBean(MainPeriodScheduler.class).doSchedule();
        assertEquals(notYet, new Date(periodSettings().getLastExportDate().getTime()));

        // At 3960 s ago the interval ended 360 s ago, past the 300 s delay, so the date moves
        // forward by exactly 3600 s and the job starts 1 ms after the old date.
        Date due = new Date(System.currentTimeMillis() - (3600 + 300 + 60) * 1000L);
        periodSettings(due, 300, 3600);
        context.getBean(MainPeriodScheduler.class).doSchedule();
        assertEquals(new Date(due.getTime() + 3600 * 1000L), new Date(periodSettings().getLastExportDate().getTime()));
        assertEquals(new Date(due.getTime() + 1), new Date(job("AUTO", null).getStartDate().getTime()));
    }

    @Test
    public void manualRunViaStartJson() throws Exception {
        // The last export date is set just after the requested range; the assertion after the
        // first run checks that a manual run leaves it unchanged.
        periodSettings(date("03.05.2024 00:00:00.000"), 300, 3600);
        RnpPeriodJobs job = manual("USER1", "02.05.2024 23:59:59.999", "BSP1");
        assertEquals("SUCCESS", job.getStatus());
        // Passing providerGuid BSP1 puts its sender id SBSP1 into the request.
        assertTrue(job.getLastRequest().contains("SBSP1"));
        assertEquals(2, count(PaymentsDao.class));
        assertEquals(date("03.05.2024 00:00:00.000"), new Date(periodSettings().getLastExportDate().getTime()));

        // An end date 1 ms past the last export date makes the job end in ERROR, with a response
        // text about the manual export.
        job = manual("USER2", "03.05.2024 00:00:00.001", null);
        assertEquals("ERROR", job.getStatus());
        assertTrue(job.getLastResponse().contains("ручной экспорт"));
        // BSP2 is not a duplicate, BSP3's sender id is blank and NONE does not exist; each ends in
        // ERROR with the participant-mismatch text.
        for (String provider : new String[] {"BSP2", "BSP3", "NONE"}) {
            job = manual("USER3" + provider, "02.05.2024 23:59:59.999", provider);
            assertEquals("ERROR", job.getStatus());
            assertTrue(job.getLastResponse().contains("Не соответствие участника"));
        }
        // Without userGuid, start.json refuses the request with 400 and no body is read.
        assertEquals("400 ", start("startDate", "02.05.2024 00:00:00.000", "endDate", "02.05.2024 23:59:59.999"));
    }

    @Test
    public void twoManualRunsAtOnceRecordTheirOwnRequests() throws Exception {
        periodSettings(date("03.05.2024 00:00:00.000"), 300, 3600);
        for (String provider : new String[] {"BSP1", "BSP4"}) {
            // Both runs are started before either is awaited, so they run at the same time.
            assertEquals("200 {\"result\":\"0\"}", start("startDate", "02.05.2024 00:00:00.000",
                    "endDate", "02.05.2024 23:59:59.999", "userGuid", "USERP" + provider, "providerGuid", provider));
        }
        // Both runs export the same quittance; the one that links it second may end in an optimistic-lock ERROR.
        for (String provider : new String[] {"BSP1", "BSP4"}) {
            RnpPeriodJobs job = finished("USERP" + provider);
            // Each job's recorded request carries its own provider's sender id, so concurrent runs
            // do not overwrite each other's request.
            assertTrue(job.getLastRequest().contains("senderIdentifier=\"S" + provider + "\""));
        }
    }

    @Test
    public void errorTicketEndsTheJobInError() throws Exception {
        File bad = new File(folder, "payments/p9.xml");
        // the stand-in answers a date it cannot read with its own error ticket
        FileUtils.writeStringToFile(bad, payment("U9", "2024-05-xx", 1, "770001001", "1"), StandardCharsets.UTF_8);
        try {
            periodSettings(date("03.05.2024 00:00:00.000"), 300, 3600);
            // No provider is given, so the run also reaches p9.xml and must end in ERROR, with the
            // ticket's code quoted in the response.
            RnpPeriodJobs job = manual("USER9", "02.05.2024 23:59:59.999", null);
            assertEquals("ERROR", job.getStatus());
            assertNotNull(job.getLastRequest());
            assertTrue(job.getLastResponse(), job.getLastResponse().contains("код '1'"));
        } finally {
            // Deleted in finally, so the bad file does not reach later tests that read the
            // payments folder.
            bad.delete();
        }
    }
}
