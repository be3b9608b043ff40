/*
 * Tests the two scheduled jobs end to end. Each test seeds rows through the support helpers and
 * sets the canned answer the HTTP target will return; the target reads answer only when a request
 * arrives, so it must be set before the job runs. The test then runs one job and reads the rows
 * back in fresh transactions to check status, counters, lock flag and stored responses.
 * lastRequest holds the body of the most recent request the target received.
 */
package com.valritix.unp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;

import org.junit.Test;

/**
 * The two scheduled jobs: stored messages go through the bridge stand-in to the recipient (the test target), and
 * its answers are written by DeliveryResultHandler.
 */
public class DeliveryJobsTest extends DeliveryServiceTestSupport {

    /**
     * If the executor name differs from the one the job queues onto, runJob either fails with "the
     * job queued no task" or returns before the work is done.
     */
    private static void importJob() throws Exception {
        runJob(() -> context.getBean(ScheduledImportObjects.class).process(), "rnipImportPackageExec");
    }

    private static void statusJob() throws Exception {
        runJob(() -> context.getBean(ScheduledDeliveryJob.class).process(), "rnipPackageStatusExec");
    }

    @Test
    public void importAcceptedPackageKeepsPackageId() throws Exception {
        // Result code 0 with ResultData PKG-77: the test expects that id on the delivery, status 4
        // and no counted attempt.
        answer = response(requestResult("0", "PKG-77"));
        // Arguments are status 3, sentCount 0, maxCount 3, no inner package and one entity, E1.
        String id = message(3, 0, 3, null, "E1");
        importJob();
        // This shows that the import job sent an ImportRequest body to the target rather than a
        // status query.
        assertTrue(lastRequest.contains("<md:ImportRequest>"));
        MessageDelivery m = delivery(id);
        assertEquals(Integer.valueOf(4), m.getStatus());
        assertEquals("PKG-77", m.getPackageId());
        assertEquals(Long.valueOf(0), m.getSentCount());
        assertTrue(m.getResponse().contains("PKG-77"));
        assertFalse(m.getIsLocked());
    }

    @Test
    public void importErrorTicketIsFailedAttemptLockedAtMaxCount() throws Exception {
        answer = response(requestResult("12", null));
        // Entity E2 is marked as not sent to FENRONIA.
        pkg("IN-1", "E1", "true", null, null, "E2", "false", null, null);
        // 0 of 2 attempts used, so this failure leaves one more attempt and the row stays unlocked
        // with status 0.
        String open = message(3, 0, 2, "IN-1", "E1");
        // 1 of 2 already used, so this failure reaches maxCount: sentCount 2, status 2, locked.
        String last = message(0, 1, 2, "IN-1", "E1");
        importJob();
        MessageDelivery m = delivery(open);
        assertEquals(Integer.valueOf(0), m.getStatus());
        assertEquals(Long.valueOf(1), m.getSentCount());
        assertFalse(m.getIsLocked());
        m = delivery(last);
        assertEquals(Integer.valueOf(2), m.getStatus());
        assertEquals(Long.valueOf(2), m.getSentCount());
        assertTrue(m.getIsLocked());
        assertEquals("FINISHED", pkg("IN-1").getStatus());
        assertEquals("FENRONIA_ASYNC_ERR_OUT", packageEntity("IN-1", "E1").getFenroniaCode());
        // "own" is the code pkg seeds, so E2, not sent to FENRONIA, keeps it while E1 gets the
        // error code.
        assertEquals("own", packageEntity("IN-1", "E2").getFenroniaCode());
    }

    @Test
    public void importFaultIsFailedAttempt() throws Exception {
        // A SOAP Fault instead of a ResponseMessage; the test expects it counted as a failed
        // attempt, with the faultstring kept in the stored response.
        answer = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>soapenv:Server</faultcode><faultstring>down</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
        String id = message(3, 0, 3, null, "E1");
        importJob();
        MessageDelivery m = delivery(id);
        assertEquals(Integer.valueOf(0), m.getStatus());
        assertEquals(Long.valueOf(1), m.getSentCount());
        assertTrue(m.getResponse().contains("down"));
    }

    @Test
    public void statusSuccessStoresEntityResultsAndFinishesPackage() throws Exception {
        charge("C-OLD", "B1", true, null);
        // C-NEW names C-OLD as its original; the test expects that success deactivates C-OLD and
        // keeps C-NEW active.
        charge("C-NEW", "B1", false, "C-OLD");
        pkg("IN-2", "E1", "true", "C-NEW", null, "E2", "true", null, null);
        answer = response(entityResults("E1", "0", "ok", "E2", "7", "bad"));
        // Status 4 makes the message helper set packageId PKG-77, which is why the request must
        // carry that PackageID.
        String id = message(4, 0, 3, "IN-2", "E1", "E2");
        statusJob();
        assertTrue(lastRequest.contains("PackageStatusRequest"));
        assertTrue(lastRequest.contains("<ns1:PackageID>PKG-77</ns1:PackageID>"));
        assertFalse(lastRequest.contains("ImportRequest"));
        MessageDelivery m = delivery(id);
        assertEquals(Integer.valueOf(6), m.getStatus());
        assertTrue(m.getIsLocked());
        assertTrue(m.getStatusResponse().contains("EntityProcessResult"));
        for (MessageDeliveryEntity e : m.getMessageDeliveryEntities()) {
            // Each delivery entity takes the result code reported for its own entity id: E1 gets
            // 0, E2 gets 7.
            assertEquals("E1".equals(e.getEntityId()) ? "0" : "7", e.getStatus());
        }
        assertEquals("FINISHED", pkg("IN-2").getStatus());
        assertEquals("0", packageEntity("IN-2", "E1").getFenroniaCode());
        assertEquals("7", packageEntity("IN-2", "E2").getFenroniaCode());
        assertEquals("bad", packageEntity("IN-2", "E2").getFenroniaDesc());
        assertFalse(chargeActive("C-OLD"));
        assertTrue(chargeActive("C-NEW"));
    }

    @Test
    public void statusCode50CallsNoHandler() throws Exception {
        // With code 50, the test expects status 100 and no stored status response.
        answer = response(requestResult("50", null));
        String id = message(4, 0, 3, null, "E1");
        statusJob();
        MessageDelivery m = delivery(id);
        assertEquals(Integer.valueOf(100), m.getStatus());
        assertNull(m.getStatusResponse());
    }

    @Test
    public void statusOtherCodeIsPackageFailureLockedAtMaxCount() throws Exception {
        pkg("IN-3", "E1", "true", null, null);
        answer = response(requestResult("13", null));
        // No inner package, so only the delivery row is touched: status stays 4 and sentCount
        // rises to 1.
        String open = message(4, 0, 2, null, "E1");
        // This row is already at 1 of 2, so it ends with status 5 and locked, and its package IN-3
        // is finished with code 13.
        String last = message(4, 1, 2, "IN-3", "E1");
        statusJob();
        MessageDelivery m = delivery(open);
        assertEquals(Integer.valueOf(4), m.getStatus());
        assertEquals(Long.valueOf(1), m.getSentCount());
        assertTrue(m.getStatusResponse().contains("<err:ResultCode>13</err:ResultCode>"));
        m = delivery(last);
        assertEquals(Integer.valueOf(5), m.getStatus());
        assertTrue(m.getIsLocked());
        assertEquals("FINISHED", pkg("IN-3").getStatus());
        assertEquals("13", packageEntity("IN-3", "E1").getFenroniaCode());
    }
}
