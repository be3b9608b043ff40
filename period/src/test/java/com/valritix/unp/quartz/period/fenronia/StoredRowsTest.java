/*
 * Each test stores export items through FenroNiaService's static parsePaymentBody and
 * parseQuittanceBody inside one transaction, then reads rows back through the DAOs in fresh
 * transactions. The class's start seeds provider BSP1, whose INN and KPP match the payee in the
 * payment helper. It also seeds charge CH1 with bill B1, the SupplierBillID that every payment
 * carries. The database lives for the whole class, so each test uses its own UIPs (U10, U20, U30).
 * The link count in the last test holds because the other tests store only payments.
 */
package com.valritix.unp.quartz.period.fenronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valritix.unp.common.util.DateUtils;
import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.PaymentsDao;
import com.valritix.unp.dbaccess.dao.PaymentsToChargeDao;
import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.Charges;
import com.valritix.unp.dbaccess.model.Payments;
import com.valritix.unp.dbaccess.model.PaymentsToCharge;
import com.valritix.unp.quartz.period.PeriodTestSupport;

import fenronia.ru.roskazna.fenronia.xsd._116.exportpaymentsresponse.ExportPaymentsResponseType.Payments.PaymentInfo;
import fenronia.ru.roskazna.fenronia.xsd._116.exportquittanceresponse.ExportQuittanceResponseType.Quittances.Quittance;
import fenronia.ru.roskazna.fenronia.xsd._116.paymentinfo.PaymentIdentificationDataType;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.xml.datatype.DatatypeFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the stored payments and quittance links rest on, applied to single payments and quittances of an
 * export answer.
 */
public class StoredRowsTest extends PeriodTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startPeriod();
        inTransaction(new Callable<Object>() {
            @Override
            public Object call() {
                BsProviders provider = new BsProviders("BSP1");
                provider.setInn("7700000001");
                provider.setKpp("770001001");
                context.getBean(BsProvidersDao.class).save(provider);
                Charges charge = new Charges();
                // CH1 is the id that link() later queries; bill B1 matches the SupplierBillID of
                // every payment and of the quittances for B1.
                charge.setGuid("CH1");
                charge.setBillId("B1");
                charge.setIsActive(true);
                charge.setIsDuplicate(true);
                context.getBean(ChargesDao.class).save(charge);
                return null;
            }
        });
    }

    private static PaymentInfo payment(String uip, String paymentDate, long amount, String payeeKpp) {
        PaymentInfo info = new PaymentInfo();
        // Always uses ChangeStatus meaning "1" and passes the XML as UTF-8 bytes, the form in
        // which PaymentData carries it.
        info.setPaymentData(payment(uip, paymentDate, amount, payeeKpp, "1").getBytes(StandardCharsets.UTF_8));
        return info;
    }

    private static Quittance quittance(String billId, String uip, String billStatus, String creationDate) throws Exception {
        Quittance quittance = new Quittance();
        quittance.setSupplierBillID(billId);
        quittance.setBillStatus(billStatus);
        quittance.setCreationDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(creationDate));
        PaymentIdentificationDataType identification = new PaymentIdentificationDataType();
        identification.setSystemIdentifier(uip);
        quittance.setPaymentIdentificationData(identification);
        return quittance;
    }

    private static void store(final Object... items) {
        final FenroNiaService service = context.getBean(FenroNiaService.class);
        inTransaction(new Callable<Object>() {
            @Override
            public Object call() {
                // Items are parsed in argument order within one transaction, so each item sees the
                // rows stored by earlier ones; the version test depends on this order.
                for (Object item : items) {
                    if (item instanceof PaymentInfo) {
                        FenroNiaService.parsePaymentBody(service, (PaymentInfo) item);
                    } else {
                        FenroNiaService.parseQuittanceBody(service, (Quittance) item);
                    }
                }
                return null;
            }
        });
    }

    private static Payments storedPayment(final String uip) {
        return inTransaction(new Callable<Payments>() {
            @Override
            public Payments call() {
                Payments payment = context.getBean(PaymentsDao.class).getUniqueByUipPeriodical(uip);
                if (payment != null) {
                    // Read inside the transaction because the first test reads the provider's guid
                    // after the transaction has ended.
                    payment.getBsProvidersBySpBspGuid().getGuid();
                }
                return payment;
            }
        });
    }

    /** The last link of charge CH1 to the payment (null: to no payment), with the payment's id. */
    private static PaymentsToCharge link(final String paymentGuid) {
        return inTransaction(new Callable<PaymentsToCharge>() {
            @Override
            public PaymentsToCharge call() {
                PaymentsToCharge link = context.getBean(PaymentsToChargeDao.class).getLastByUinAndUip("CH1", paymentGuid);
                if (link != null && link.getPayments() != null) {
                    // Touched here so the caller can read the payment id after the transaction
                    // ends.
                    link.getPayments().getPaymentId();
                }
                return link;
            }
        });
    }

    @Test
    public void paymentIsStoredForTheProviderWithThePayeeInnAndKpp() {
        // KPP 770001001 matches BSP1, so U10 is stored for that provider; 770009999 matches no
        // provider, so U11 is not stored.
        store(payment("U10", "2024-05-02", 100, "770001001"), payment("U11", "2024-05-02", 100, "770009999"));
        Payments payment = storedPayment("U10");
        assertEquals("BSP1", payment.getBsProvidersBySpBspGuid().getGuid());
        assertEquals("B1", payment.getSupplierBillNum());
        assertEquals(Integer.valueOf(1), payment.getStatus());
        assertNull(storedPayment("U11"));
    }

    @Test
    public void olderVersionDoesNotReplaceNewerOne() {
        // Both items share UIP U20: the 2 May version (100) is kept over the 1 May one (200). The
        // 3 May version (300) then replaces it.
        store(payment("U20", "2024-05-02", 100, "770001001"), payment("U20", "2024-05-01", 200, "770001001"));
        assertEquals(Long.valueOf(100), storedPayment("U20").getAmount());
        store(payment("U20", "2024-05-03", 300, "770001001"));
        assertEquals(Long.valueOf(300), storedPayment("U20").getAmount());
    }

    @Test
    public void quittancesLinkTheDuplicateChargeToItsPaymentOrToNone() throws Exception {
        // A revoked quittance with status 4 whose identifier names no stored payment; it yields
        // the link to no payment checked below.
        Quittance revoked = quittance("B1", "PaymentNotLoaded", "4", "2024-05-02T10:00:00");
        revoked.setIsRevoked(true);
        // Of the six items, only the payment U30, the status-2 quittance and the revoked quittance
        // leave links, as the count of 2 below shows. The status-3 quittance is older, U404 has no
        // stored payment and B9 names no seeded charge.
        store(payment("U30", "2024-05-02", 100, "770001001"),
                quittance("B1", "U30", "2", "2024-05-02T10:00:00"),
                quittance("B1", "U30", "3", "2024-05-01T10:00:00"),
                revoked,
                quittance("B1", "U404", "2", "2024-05-02T10:00:00"),
                quittance("B9", "U30", "2", "2024-05-02T10:00:00"));
        PaymentsToCharge toPayment = link(storedPayment("U30").getGuid());
        assertEquals("U30", toPayment.getPayments().getPaymentId());
        // Status 2 comes from the 2 May quittance, not 3 from the older 1 May one.
        assertEquals(Integer.valueOf(2), toPayment.getStatus());
        assertTrue(toPayment.isIsReconcilable());
        assertTrue(toPayment.getIsActive());
        PaymentsToCharge toNone = link(null);
        assertNull(toNone.getPayments());
        assertEquals(Integer.valueOf(4), toNone.getStatus());
        assertFalse(toNone.isIsReconcilable());
        assertFalse(toNone.getIsActive());
        // Counts links across the whole table; only this test stores quittances, so exactly these
        // two rows exist.
        assertEquals(2, inTransaction(new Callable<Integer>() {
            @Override
            public Integer call() {
                return context.getBean(PaymentsToChargeDao.class).getAll().size();
            }
        }).intValue());
    }
}
