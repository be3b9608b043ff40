/*
 * Drives DeliveryResultHandler through the Spring context shared by DeliveryServiceTestSupport,
 * then reads back the delivery, package, charge and payment rows. Each test builds its rows with
 * the support helpers, changes entity statuses in a transaction where needed, and calls one
 * handler method with the delivery's id.
 */
package com.valritix.unp.delivery.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valritix.unp.DeliveryServiceTestSupport;
import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;
import com.valritix.unp.dbaccess.model.PackageEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules of DeliveryResultHandler, called with the message id as DeliveryTask calls it, that the jobs' tests do not
 * reach: a plain success, what an accepted package does to its charges and payments, and an entity that fails.
 */
public class DeliveryResultHandlerTest extends DeliveryServiceTestSupport {

    /**
     * Fetched from the shared context rather than constructed, so the handler runs with the
     * context's wiring.
     */
    private static DeliveryResultHandler handler() {
        return context.getBean(DeliveryResultHandler.class);
    }

    @Test
    public void successesOfSendAndOfPackage() throws Exception {
        // successPackage leaves the delivery at status 4, unlocked, with sent count 0 and the
        // package id and response stored.
        String id = message(0, 2, 3, null, "E1");
        handler().successPackage(id, "t", "PKG-9");
        MessageDelivery m = delivery(id);
        assertEquals(Integer.valueOf(4), m.getStatus());
        assertEquals(Long.valueOf(0), m.getSentCount());
        assertEquals("PKG-9", m.getPackageId());
        assertEquals("t", m.getResponse());
        assertFalse(m.getIsLocked());

        // Plain success instead gives status 1 and sent count 1, and the delivery stays locked.
        id = message(0, 1, 3, null, "E1");
        handler().success(id, "done");
        m = delivery(id);
        assertEquals(Integer.valueOf(1), m.getStatus());
        assertEquals(Long.valueOf(1), m.getSentCount());
        assertTrue(m.getIsLocked());
    }

    @Test
    public void acceptedEntitiesActivateTheirChargesAndPayments() throws Exception {
        charge("C1o", "B1", true, null);
        charge("C1", "B1", false, "C1o");       // original active: swapped
        charge("C2o", "B2", false, null);
        charge("C2", "B2", false, "C2o");       // original inactive: 100
        charge("C3x", "B3", true, null);
        charge("C3", "B3", false, null);        // new, bill id taken: 100
        charge("C4", "B4", false, null);        // new: activated
        payment("Y1o", "U1", true, null);
        payment("Y1", "U1", false, "Y1o");      // original active: swapped
        payment("Y2x", "U2", true, null);
        payment("Y2", "U2", false, null);       // new, payment id taken: 100
        pkg("P3", "E1", "true", "C1", null, "E2", "true", "C2", null, "E3", "true", "C3", null, "E4", "true", "C4", null,
                "E5", "true", null, "Y1", "E6", "true", null, "Y2", "E7", "true", "C4", null);
        // E8 is in the message but not in package P3, so no outcome is asserted for it.
        final String id = message(4, 0, 3, "P3", "E1", "E2", "E3", "E4", "E5", "E6", "E7", "E8");
        // Statuses are written before the handler runs: E2 gets 5, E7 gets 7 and every other
        // entity 0. Each description is "d-" plus the entity id.
        inTransaction(() -> {
            for (MessageDeliveryEntity e : context.getBean(MessageDeliveryDao.class).getById(id).getMessageDeliveryEntities()) {
                e.setStatus("E2".equals(e.getEntityId()) ? "5" : "E7".equals(e.getEntityId()) ? "7" : "0");
                e.setStatusDesc("d-" + e.getEntityId());
            }
            return null;
        });

        // This one call settles the whole package: delivery status 6, locked, the response kept as
        // statusResponse, and P3 marked FINISHED.
        handler().packageStatusSuccess(id, "resp");
        MessageDelivery m = delivery(id);
        assertEquals(Integer.valueOf(6), m.getStatus());
        assertTrue(m.getIsLocked());
        assertEquals("resp", m.getStatusResponse());
        assertEquals("FINISHED", pkg("P3").getStatus());

        // Entities whose record could be activated get code 0 with the fixed description. E2, E3
        // and E6 get 100 with no description and their records stay inactive. E7 keeps its status
        // 7 and its own description as the outcome.
        assertCode("E1", "0", "успешно");
        assertFalse(chargeActive("C1o"));
        assertTrue(chargeActive("C1"));
        assertCode("E2", "100", null);
        assertFalse(chargeActive("C2"));
        assertCode("E3", "100", null);
        assertFalse(chargeActive("C3"));
        assertCode("E4", "0", "успешно");
        assertTrue(chargeActive("C4"));
        assertCode("E5", "0", "успешно");
        assertFalse(paymentActive("Y1o"));
        assertTrue(paymentActive("Y1"));
        assertCode("E6", "100", null);
        assertFalse(paymentActive("Y2"));
        assertCode("E7", "7", "d-E7");
    }

    /**
     * The time limit turns a handler that hangs after a failed entity into a test failure instead
     * of a blocked run.
     */
    @Test(timeout = 30000)
    public void entityAfterAFailedOneStillGetsItsOutcome() throws Exception {
        charge("C5x", "B5", true, null);
        charge("C5y", "B5", true, null);
        charge("C5", "B5", false, null);        // two active charges for its bill id: its update fails
        charge("C6", "B6", false, null);
        // the entities come in no fixed order: nine that fail make it likely that one comes before E0
        List<String> quads = new ArrayList<>();
        String[] entityIds = new String[10];
        for (int i = 0; i < 10; i++) {
            entityIds[i] = "E" + i;
            quads.addAll(Arrays.asList(entityIds[i], "true", i == 0 ? "C6" : "C5", null));
        }
        pkg("P4", quads.toArray(new String[0]));
        final String id = message(4, 0, 3, "P4", entityIds);
        inTransaction(() -> {
            for (MessageDeliveryEntity e : context.getBean(MessageDeliveryDao.class).getById(id).getMessageDeliveryEntities()) {
                e.setStatus("0");
            }
            return null;
        });

        handler().packageStatusSuccess(id, "resp");
        // E0 still gets code 0, and its charge is activated, whatever its place among the failing
        // entities. A failed entity is recorded with code 101.
        assertEquals("0", packageEntity("P4", "E0").getFenroniaCode());
        assertTrue(chargeActive("C6"));
        assertEquals("101", packageEntity("P4", "E9").getFenroniaCode());
    }

    /**
     * The entity id serves as the assertion message, and a null desc means the stored description
     * must be null.
     */
    private static void assertCode(String entityId, String code, String desc) {
        PackageEntities e = packageEntity("P3", entityId);
        assertEquals(entityId, code, e.getFenroniaCode());
        if (desc == null) {
            assertNull(entityId, e.getFenroniaDesc());
        } else {
            assertEquals(entityId, desc, e.getFenroniaDesc());
        }
    }
}
