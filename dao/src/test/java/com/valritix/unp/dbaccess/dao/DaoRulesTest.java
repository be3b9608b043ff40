/*
 * Checks the DAO selection rules by saving rows through the DAO beans, calling one finder and
 * comparing the ids or instances it returns. Each test runs inside the Spring test transaction,
 * which is rolled back afterwards, so no test sees another test's rows. Times are set in whole
 * hours before or after now, and the expected order and filtering follow from those offsets.
 * assertSame holds because, within the one transaction, the finders return the same managed
 * instances that were saved.
 */
package com.valritix.unp.dbaccess.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valritix.unp.dbaccess.model.Charges;
import com.valritix.unp.dbaccess.model.IncomeRows;
import com.valritix.unp.dbaccess.model.Incomes;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.dbaccess.model.Payments;
import com.valritix.unp.dbaccess.model.PaymentsToCharge;
import com.valritix.unp.dbaccess.model.Services;
import com.valritix.unp.dbaccess.model.dto.IncomeResultDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The query rules the jobs rest on, run through the DAO beans against HSQLDB in Oracle syntax.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:dao-test-context.xml")
@Transactional
public class DaoRulesTest {

    /**
     * One hour in milliseconds, the unit used by Date and currentTimeMillis.
     */
    private static final long HOUR = 3600 * 1000L;

    @Autowired
    private MessageDeliveryDao messageDeliveryDao;
    @Autowired
    private ChargesDao chargesDao;
    @Autowired
    private PaymentsDao paymentsDao;
    @Autowired
    private PaymentsToChargeDao paymentsToChargeDao;
    @Autowired
    private ServicesDao servicesDao;
    @Autowired
    private IncomesDao incomesDao;

    /**
     * Saves a MessageDelivery of type F1162 with delay 60, created ageHours before now.
     */
    private MessageDelivery message(String id, int status, long ageHours, Date lastSent, boolean locked, String messageType) {
        MessageDelivery m = new MessageDelivery();
        m.setId(id);
        m.setType(MessageDelivery.TYPE.F1162.name());
        m.setMessageType(messageType);
        m.setIsLocked(locked);
        m.setStatus(status);
        m.setDelay(60L);
        m.setCreationDate(new Date(System.currentTimeMillis() - ageHours * HOUR));
        m.setLastSentDate(lastSent);
        messageDeliveryDao.save(m);
        return m;
    }

    @Test
    public void activeMessagesAreUnlockedPackagesInStatusWhoseDelayElapsedOldestFirst() {
        Date longAgo = new Date(System.currentTimeMillis() - HOUR);
        message("new", 3, 1, null, false, "Package");
        message("resend", 0, 3, longAgo, false, "Package");
        message("old", 3, 5, null, false, "Package");
        message("justSent", 0, 4, new Date(), false, "Package");
        message("locked", 3, 6, null, true, "Package");
        message("otherStatus", 4, 7, null, false, "Package");
        message("notPackage", 3, 8, null, false, "Charge");
        MessageDelivery otherType = message("otherType", 3, 9, null, false, "Package");
        // The type is changed after save, on the managed instance, and the assertions expect the
        // query to see F999 and leave this row out.
        otherType.setType("F999");

        // Expects old (5h), resend (3h), new (1h) in that order. Left out are justSent (sent just
        // now), locked, otherStatus (status 4 is not listed), notPackage and otherType.
        List<MessageDelivery> found = messageDeliveryDao.getAllActiveMessages(10, Arrays.asList(0, 1, 2, 3));
        assertEquals(Arrays.asList("old", "resend", "new"), ids(found));
        // With a limit of 2 and statuses 0 and 3, only old and resend come back.
        assertEquals(Arrays.asList("old", "resend"), ids(messageDeliveryDao.getAllActiveMessages(2, Arrays.asList(0, 3))));
    }

    private static List<String> ids(List<MessageDelivery> messages) {
        List<String> ids = new ArrayList<String>();
        for (MessageDelivery m : messages) {
            ids.add(m.getId());
        }
        return ids;
    }

    /**
     * Saves a charge whose validUntil is validHours from now (a negative value means already
     * expired), with the given auto-cancel count and last-attempt time.
     */
    private Charges charge(String billId, boolean active, int status, String type, long validHours, int attempts, Date lastAttempt) {
        Charges c = new Charges();
        c.setGuid(UUID.randomUUID().toString());
        c.setBillId(billId);
        c.setIsActive(active);
        c.setStatus(status);
        c.setType(type);
        c.setValidUntil(new Date(System.currentTimeMillis() + validHours * HOUR));
        c.setAutoCancelCount(attempts);
        c.setAutoCancelLastDate(lastAttempt);
        chargesDao.save(c);
        return c;
    }

    @Test
    public void notValidChargesAreExpiredActiveNewChangedOrUncancelledWithinRepeatRules() {
        Charges fresh = charge("1", true, Charges.CHARGE_STATUS_NEW, "1.16", -1, 0, null);
        Charges changed = charge("2", true, Charges.CHARGE_STATUS_CHANGE, "1.16", -1, 1, new Date(System.currentTimeMillis() - HOUR));
        Charges uncancelled = charge("3", true, Charges.CHARGE_STATUS_UNCANCEL, "1.16", -1, 0, null);
        charge("4", true, Charges.CHARGE_STATUS_NEW, "1.16", 1, 0, null);
        charge("5", false, Charges.CHARGE_STATUS_NEW, "1.16", -1, 0, null);
        charge("6", true, Charges.CHARGE_STATUS_CANCEL, "1.16", -1, 0, null);
        charge("7", true, Charges.CHARGE_STATUS_NEW, "1.15", -1, 0, null);
        charge("8", true, Charges.CHARGE_STATUS_NEW, "1.16", -1, 3, null);
        charge("9", true, Charges.CHARGE_STATUS_NEW, "1.16", -1, 1, new Date());

        // Left out are 4 (still valid), 5 (inactive), 6 (cancel status), 7 (type 1.15), 8 (3
        // attempts) and 9 (attempted just now). changed, last attempted an hour ago, stays in.
        List<Charges> found = chargesDao.getNotValid(10, 3, 600);
        assertEquals(3, found.size());
        assertTrue(found.containsAll(Arrays.asList(fresh, changed, uncancelled)));
        // The first argument caps the result: asking for 2 of the three matches returns 2.
        assertEquals(2, chargesDao.getNotValid(2, 3, 600).size());
    }

    @Test
    public void lookupsByBillIdAndUipSeeOnlyActiveRows() {
        Charges inactive = charge("b1", false, Charges.CHARGE_STATUS_NEW, "1.16", 1, 0, null);
        Charges active = charge("b1", true, Charges.CHARGE_STATUS_CHANGE, "1.16", 1, 0, null);
        // Set after save on the managed instance; the lookups below expect to see it.
        active.setIsDuplicate(true);
        // Both charges carry bill id b1, and only the active one is returned.
        assertSame(active, chargesDao.getByBillId("b1"));
        assertSame(active, chargesDao.getByBillIdAndDuplication("b1", true));
        // The only active b1 row is a duplicate, so asking for a non-duplicate finds nothing.
        assertNull(chargesDao.getByBillIdAndDuplication("b1", false));
        assertNull(chargesDao.getByBillId("absent"));

        Payments old = payment("uip", false, true);
        Payments current = payment("uip", true, false);
        // getByUip returns the active payment, while getUniqueByUipPeriodical returns the
        // periodical one even though it is inactive.
        assertSame(current, paymentsDao.getByUip("uip"));
        assertSame(old, paymentsDao.getUniqueByUipPeriodical("uip"));
    }

    private Payments payment(String uip, boolean active, boolean periodical) {
        Payments p = new Payments();
        p.setGuid(UUID.randomUUID().toString());
        p.setPaymentId(uip);
        p.setIsActive(active);
        p.setIsPeriodical(periodical);
        paymentsDao.save(p);
        return p;
    }

    /**
     * Saves a link created ageHours before now; payment may be null to make a link without a
     * payment.
     */
    private PaymentsToCharge link(Charges charge, Payments payment, boolean periodical, long ageHours) {
        PaymentsToCharge link = new PaymentsToCharge();
        link.setGuid(UUID.randomUUID().toString());
        link.setCharges(charge);
        link.setPayments(payment);
        link.setIsPeriodical(periodical);
        link.setCreationDate(new Date(System.currentTimeMillis() - ageHours * HOUR));
        paymentsToChargeDao.save(link);
        return link;
    }

    @Test
    public void lastPeriodicalLinkIsFoundWithAndWithoutPayment() {
        Charges charge = charge("c", true, Charges.CHARGE_STATUS_NEW, "1.16", 1, 0, null);
        Payments payment = payment("p", true, true);
        link(charge, payment, true, 2);
        PaymentsToCharge newest = link(charge, payment, true, 1);
        link(charge, payment, false, 0);
        PaymentsToCharge unpaid = link(charge, null, true, 3);

        // The 0-hour link is newer but not periodical, so the 1-hour periodical link beats the
        // 2-hour one.
        assertSame(newest, paymentsToChargeDao.getLastByUinAndUip(charge.getGuid(), payment.getGuid()));
        // A blank payment argument matches the periodical link that has no payment.
        assertSame(unpaid, paymentsToChargeDao.getLastByUinAndUip(charge.getGuid(), " "));
        assertNull(paymentsToChargeDao.getLastByUinAndUip("other", null));
    }

    private void service(String code, boolean active) {
        Services s = new Services();
        s.setGuid(UUID.randomUUID().toString());
        s.setCode(code);
        s.setIsActive(active);
        servicesDao.save(s);
    }

    @Test
    public void silentServiceLookupNeedsExactlyOneActiveMatch() {
        service("one", true);
        service("one", false);
        service("two", true);
        service("two", true);
        // none has no row; one has exactly one active row and is found; two has two active rows
        // and gives null.
        assertNull(servicesDao.getActiveByCodeSilent("none"));
        assertEquals("one", servicesDao.getActiveByCodeSilent("one").getCode());
        assertNull(servicesDao.getActiveByCodeSilent("two"));
    }

    /**
     * Saves an income dated ageHours back, holding a single row with the given bill number and
     * payer identifier.
     */
    private Incomes income(String number, boolean active, long ageHours, String billId, String payer) {
        Incomes income = new Incomes();
        income.setGuid(UUID.randomUUID().toString());
        income.setIncomeId(number);
        income.setIsActive(active);
        income.setDocDate(new Date(System.currentTimeMillis() - ageHours * HOUR));
        IncomeRows row = new IncomeRows();
        row.setGuid(UUID.randomUUID().toString());
        row.setSupplierBillNum(billId);
        row.setPayerIdentifier(payer);
        income.addRow(row);
        incomesDao.save(income);
        return income;
    }

    @Test
    public void incomesAreFoundActiveByNumberAndPagedByBillOrPayerAndPeriod() {
        income("n1", false, 5, "u1", "p1");
        Incomes first = income("n1", true, 4, "u1", "p9");
        Incomes second = income("n2", true, 3, "u9", "p2");
        Incomes third = income("n3", true, 2, "u3", "p3");
        assertSame(first, incomesDao.findActive("n1"));
        assertNull(incomesDao.findActive("n9"));

        List<String> none = Collections.emptyList();
        // Active incomes whose row has bill u1 or u3, or payer p2, match: first, second and third,
        // while the inactive n1 is skipped. Pages start at 1, so page 1 of size 2 holds first and
        // second and reports more.
        IncomeResultDTO page1 = incomesDao.findByUinOrPayerIdentWithPaging(null, Arrays.asList("u1", "u3"),
                Arrays.asList("p2"), null, null, 1, 2);
        assertEquals(Arrays.asList(first, second), page1.getIncomes());
        assertTrue(page1.isHasMore());
        IncomeResultDTO page2 = incomesDao.findByUinOrPayerIdentWithPaging(null, Arrays.asList("u1", "u3"),
                Arrays.asList("p2"), null, null, 2, 2);
        // Page 2 of size 2 holds only the third match, so hasMore is false.
        assertEquals(Arrays.asList(third), page2.getIncomes());
        assertFalse(page2.isHasMore());

        // The window runs from 3 hours and 1 minute ago to now, and empty lists add no bill or
        // payer filter. second (3h) and third (2h) fall inside, first (4h) does not.
        Date from = new Date(System.currentTimeMillis() - 3 * HOUR - 60000);
        IncomeResultDTO period = incomesDao.findByUinOrPayerIdentWithPaging(null, none, none, from, new Date(), 1, 100);
        assertEquals(Arrays.asList(second, third), period.getIncomes());
        assertTrue(incomesDao.findByUinOrPayerIdentWithPaging("provider", none, none, null, null, 1, 100).getIncomes().isEmpty());
    }
}
