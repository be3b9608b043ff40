package com.valritix.unp.quartz.charge.cancel.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.RnpSystemPropertiesDao;
import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.Charges;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.gosuslugi.smev.rev120315.MessageType;
import ru.roskazna.fenronia._02000000.smevgisgmpservice.SmevFENRONIAService;
import ru.roskazna.fenronia.xsd._116.charge.ChargeType;
import ru.roskazna.fenronia.xsd._116.message.RequestMessageType;
import ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType;

/**
 * The auto-cancel job through its own Spring context, against a main service that records what it receives.
 */
public class MainChargeCancelSchedulerTest {

    private static final long HOUR = 3600 * 1000L;

    private static ClassPathXmlApplicationContext context;
    private static Endpoint mainService;
    private static final List<RequestMessageType> RECEIVED = new ArrayList<RequestMessageType>();

    /** The main service as the job sees it: it keeps every request. */
    @WebService(endpointInterface = "ru.roskazna.fenronia._02000000.smevgisgmpservice.SmevFENRONIAService",
            targetNamespace = "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/", serviceName = "SmevFENRONIAService")
    public static class RecordingMainService implements SmevFENRONIAService {
        @Override
        public void fenroniaTransferMsg(Holder<MessageType> message, Holder<MessageDataType> messageData) {
            RECEIVED.add((RequestMessageType) ((JAXBElement<?>) messageData.value.getAppData().getAny().get(0)).getValue());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/SmevFENRONIAService";
        mainService = Endpoint.publish(url, new RecordingMainService());
        System.setProperty("jdbc.url", "jdbc:hsqldb:mem:scheduler;sql.syntax_ora=true;hsqldb.tx=mvcc");
        System.setProperty("ru.megar.scheduled.charge.rnip.service.endpoint.url", url);
        context = new ClassPathXmlApplicationContext("scheduler-context.xml");
    }

    @AfterClass
    public static void stop() {
        context.close();
        mainService.stop();
        System.clearProperty("jdbc.url");
        System.clearProperty("ru.megar.scheduled.charge.rnip.service.endpoint.url");
    }

    private static <T> T inTransaction(TransactionCallback<T> work) {
        return new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(work);
    }

    private static Charges charge(final String billId, final long validHours, final String srcDoc) {
        return inTransaction(new TransactionCallback<Charges>() {
            @Override
            public Charges doInTransaction(TransactionStatus status) {
                BsProviders provider = (BsProviders) context.getBean(SessionFactory.class).getCurrentSession().get(BsProviders.class, "P00001");
                if (provider == null) {
                    provider = new BsProviders("P00001");
                    provider.setEbppId("P00001");
                    context.getBean(SessionFactory.class).getCurrentSession().save(provider);
                }
                Charges charge = new Charges();
                charge.setGuid(billId);
                charge.setBillId(billId);
                charge.setIsActive(true);
                charge.setType("1.16");
                charge.setStatus(Charges.CHARGE_STATUS_NEW);
                charge.setValidUntil(new Date(System.currentTimeMillis() + validHours * HOUR));
                charge.setBsProviders(provider);
                charge.setSrcDoc(srcDoc == null ? null : srcDoc.getBytes(StandardCharsets.UTF_8));
                context.getBean(ChargesDao.class).save(charge);
                return charge;
            }
        });
    }

    private static Charges stored(final String guid) {
        return inTransaction(new TransactionCallback<Charges>() {
            @Override
            public Charges doInTransaction(TransactionStatus status) {
                return context.getBean(ChargesDao.class).getById(guid);
            }
        });
    }

    private static void autoCancel(final String value) {
        inTransaction(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                context.getBean(RnpSystemPropertiesDao.class).getById("rnip.charge.auto.cancel.on").setValue(value);
                return null;
            }
        });
    }

    @Test
    public void expiredChargesAreSentForCancellingAndCounted() {
        charge("B1", -1, "<chg:Charge xmlns:chg=\"http://roskazna.ru/fenronia/xsd/116/Charge\" Id=\"C1\">"
                + "<chg:SupplierBillID>B1</chg:SupplierBillID><chg:BillDate>2024-05-01T10:00:00</chg:BillDate>"
                + "<chg:TotalAmount>100</chg:TotalAmount><chg:Purpose>Fine</chg:Purpose><chg:PayerIdentifier>1</chg:PayerIdentifier>"
                + "</chg:Charge>");
        charge("B2", -1, null);
        charge("B3", 1, null);
        MainChargeCancelScheduler job = context.getBean(MainChargeCancelScheduler.class);

        autoCancel("0");
        job.doSchedule();
        assertEquals(0, RECEIVED.size());
        assertEquals(0, stored("B1").getAutoCancelCount());

        autoCancel("1");
        job.doSchedule();
        assertEquals(1, RECEIVED.size());
        RequestMessageType request = RECEIVED.get(0);
        assertEquals("P00001", request.getSenderIdentifier());
        ChargeType charge = ((ImportRequestType) request.getRequestMessageData().getValue()).getPackage().getDocument().get(0).getCharge();
        assertEquals("B1", charge.getSupplierBillID());
        assertEquals(String.valueOf(Charges.CHARGE_STATUS_CANCEL), charge.getChangeStatus().getMeaning());
        assertEquals("Истёк срок действия начисления", charge.getChangeStatus().getReason());
        assertEquals(1, stored("B1").getAutoCancelCount());
        assertEquals(1, stored("B2").getAutoCancelCount());
        assertNotNull(stored("B2").getAutoCancelLastDate());
        assertNull(stored("B3").getAutoCancelLastDate());

        // the repeat delay keeps the charges out of the next run
        job.doSchedule();
        assertEquals(1, RECEIVED.size());
        assertEquals(1, stored("B1").getAutoCancelCount());
    }
}
