/*
 * Shared setup and data helpers for the delivery tests. startDeliveryService runs before any test:
 * it writes the properties file and sets every system property before Jetty starts the web
 * application, and it fills context, serviceUrl and targetUrl, which all helpers use. Each data
 * helper opens its own transaction through inTransaction. Rows written by a helper are therefore
 * committed before a job runs, and reads after a job see what the job's threads committed.
 */
package com.valritix.unp;

import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.dao.PackageEntitiesDao;
import com.valritix.unp.dbaccess.dao.PackagesDao;
import com.valritix.unp.dbaccess.dao.PaymentsDao;
import com.valritix.unp.dbaccess.model.Charges;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;
import com.valritix.unp.dbaccess.model.PackageEntities;
import com.valritix.unp.dbaccess.model.Packages;
import com.valritix.unp.dbaccess.model.Payments;
import com.valritix.unp.stubs.bridge.BridgeStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the delivery service as it is deployed: its web.xml in an embedded server, an in-memory database, the bridge
 * stand-in on a free port (its address in an ebpp.properties of a temporary rnip.properties.path folder) and a
 * small HTTP target standing for the recipient: it keeps the last request and answers with {@link #answer}. The
 * schedules never fire during a test; tests start the jobs with {@link #runJob}.
 */
public abstract class DeliveryServiceTestSupport {

    /**
     * The msg, md, tic and err prefixes used by response, requestResult and entityResults are
     * declared only here, on the ResponseMessage element.
     */
    public static final String NS = "xmlns:msg=\"http://roskazna.ru/fenronia/xsd/116/Message\""
            + " xmlns:md=\"http://roskazna.ru/fenronia/xsd/116/MessageData\""
            + " xmlns:tic=\"http://roskazna.ru/fenronia/xsd/116/Ticket\" xmlns:err=\"http://roskazna.ru/fenronia/xsd/116/ErrInfo\"";

    protected static WebApplicationContext context;
    protected static String serviceUrl;
    protected static String targetUrl;
    /**
     * Volatile because the target's handler runs on the HttpServer's thread while tests write
     * answer and read lastRequest on the test thread.
     */
    protected static volatile String answer;
    protected static volatile String lastRequest;

    private static Server jetty;
    private static WebAppContext webapp;
    private static HttpServer bridge;
    private static HttpServer target;

    @BeforeClass
    public static void startDeliveryService() throws Exception {
        // The bridge's actual port is read back from bridge.getAddress below rather than reused
        // from freePort.
        bridge = BridgeStandIn.start("http://localhost:" + freePort() + "/unifoBridge");
        File folder = Files.createTempDirectory("rnip").toFile();
        Properties ebpp = new Properties();
        ebpp.setProperty("bridge.service", "http://localhost:" + bridge.getAddress().getPort() + "/unifoBridge");
        ebpp.setProperty("unifo.bridge.connectTimeout", "5000");
        ebpp.setProperty("unifo.bridge.readTimeout", "10000");
        try (OutputStream out = new FileOutputStream(new File(folder, "ebpp.properties"))) {
            ebpp.store(out, null);
        }
        // Set before Jetty starts so the web application finds the folder when it loads its
        // properties.
        System.setProperty("rnip.properties.path", folder.getPath());

        // Port 0 lets the system choose a free port; the chosen one is read back for targetUrl.
        target = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        target.createContext("/fenronia", exchange -> {
            lastRequest = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // answer must be set before a job sends a request; a null answer makes the handler
            // throw before any response is sent.
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            // Sending the exact byte length gives a fixed-length response, so the client knows
            // where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        target.start();
        targetUrl = "http://localhost:" + target.getAddress().getPort() + "/fenronia";

        // An in-memory HSQLDB database with Oracle syntax enabled and MVCC transactions.
        System.setProperty("jdbc.url", "jdbc:hsqldb:mem:delivery;sql.syntax_ora=true;hsqldb.tx=mvcc");
        // In the seconds-first cron format, "0 0 0 1 1 ?" fires only at midnight on 1 January.
        System.setProperty("delivery.import.objects.schedule", "0 0 0 1 1 ?");
        System.setProperty("delivery.package.status.schedule", "0 0 0 1 1 ?");
        jetty = new Server(0);
        webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the web application use the test classpath's classes, so
        // getBean with a class literal from a test finds the application's beans.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        // Jetty was started on port 0, so the real port is read from its first connector.
        serviceUrl = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
                + "/services/DeliveryWebService";
        context = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
    }

    @AfterClass
    public static void stopDeliveryService() throws Exception {
        jetty.stop();
        bridge.stop(0);
        target.stop(0);
    }

    /**
     * The socket is closed on return, so the port is free at that moment but not reserved.
     */
    protected static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs a job as the scheduler does (DeliveryTask finds the context through the web application's class loader)
     * and waits until the executor has run the tasks it queued.
     */
    protected static void runJob(Runnable job, String executor) throws Exception {
        ThreadPoolTaskExecutor exec = context.getBean(executor, ThreadPoolTaskExecutor.class);
        // The count before the job lets the check below tell whether the job queued anything.
        long before = exec.getThreadPoolExecutor().getTaskCount();
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        // The job's code finds the context through the current thread's class loader; the test's
        // own loader is restored in finally even if the job throws.
        Thread.currentThread().setContextClassLoader(webapp.getClassLoader());
        try {
            job.run();
        } finally {
            Thread.currentThread().setContextClassLoader(own);
        }
        // Polls at most 200 times at 50 ms, about 10 seconds, until the completed count catches up
        // with the task count; after that the test goes on with whatever has been written.
        for (int i = 0; i < 200 && exec.getThreadPoolExecutor().getCompletedTaskCount() < exec.getThreadPoolExecutor().getTaskCount(); i++) {
            Thread.sleep(50);
        }
        if (exec.getThreadPoolExecutor().getTaskCount() == before) {
            throw new AssertionError("the job queued no task");
        }
    }

    /**
     * Checked exceptions are wrapped in IllegalStateException so the template sees a runtime
     * exception, rolls back and rethrows it.
     */
    protected static <T> T inTransaction(final Callable<T> work) {
        return new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> {
            try {
                return work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A recipient's SOAP answer holding a ResponseMessage with the given Ticket content. */
    protected static String response(String ticketContent) {
        // Id and RqId are fixed values, so every test receives the same message identifiers.
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<msg:ResponseMessage " + NS + " Id=\"R1\" RqId=\"I_1\" timestamp=\"2024-05-01T10:00:00\""
                + " senderIdentifier=\"FENRONIA\"><md:Ticket>" + ticketContent + "</md:Ticket></msg:ResponseMessage>"
                + "</soapenv:Body></soapenv:Envelope>";
    }

    protected static String requestResult(String code, String data) {
        // ResultData is omitted when data is null, as in an answer that carries no package id.
        return "<tic:RequestProcessResult><err:ResultCode>" + code + "</err:ResultCode>"
                + (data == null ? "" : "<err:ResultData>" + data + "</err:ResultData>") + "</tic:RequestProcessResult>";
    }

    /** Per-entity results: entity id, result code, description, ... */
    protected static String entityResults(String... triples) {
        // The arguments must come in groups of three; ("E1", "0", "ok") yields one
        // EntityProcessResult for E1 with code 0 and description "ok".
        StringBuilder s = new StringBuilder("<tic:PackageProcessResult>");
        for (int i = 0; i < triples.length; i += 3) {
            s.append("<tic:EntityProcessResult entityId=\"").append(triples[i]).append("\"><err:ResultCode>")
                    .append(triples[i + 1]).append("</err:ResultCode><err:ResultDescription>").append(triples[i + 2])
                    .append("</err:ResultDescription></tic:EntityProcessResult>");
        }
        return s.append("</tic:PackageProcessResult>").toString();
    }

    /** Stores a Package message (import-package.xml) to the test target with one delivery entity per id. */
    protected static String message(final int status, final long sentCount, final long maxCount, final String innerPackageId,
                                    final String... entityIds) throws Exception {
        // The file is read outside the transaction, from the test classpath.
        final String text = IOUtils.toString(DeliveryServiceTestSupport.class.getResource("/import-package.xml"), StandardCharsets.UTF_8);
        return inTransaction(() -> {
            MessageDelivery m = new MessageDelivery();
            m.setId(UUID.randomUUID().toString());
            m.setGuid(m.getId());
            m.setMessage(text);
            m.setRecipient(targetUrl);
            m.setIsSoap(true);
            m.setMessageType("Package");
            m.setType(MessageDelivery.TYPE.F1162.name());
            m.setStatus(status);
            m.setSentCount(sentCount);
            m.setMaxCount(maxCount);
            m.setDelay(3600L); // picked while never sent, not again within a test
            m.setIsLocked(false);
            m.setCreationDate(new Date());
            m.setInnerPackageId(innerPackageId);
            // Only rows at status 4 or above get package id PKG-77, which the status job then
            // sends as PackageID.
            m.setPackageId(status >= 4 ? "PKG-77" : null);
            m.setMessageDeliveryEntities(new HashSet<MessageDeliveryEntity>());
            for (String entityId : entityIds) {
                MessageDeliveryEntity e = new MessageDeliveryEntity();
                e.setGuid(UUID.randomUUID().toString());
                e.setEntityId(entityId);
                // Each entity points back to its delivery, and the delivery's set holds it, so a
                // single save of the delivery stores both sides.
                e.setMessageDelivery(m);
                m.getMessageDeliveryEntities().add(e);
            }
            context.getBean(MessageDeliveryDao.class).save(m);
            return m.getId();
        });
    }

    protected static MessageDelivery delivery(final String id) {
        return inTransaction(() -> context.getBean(MessageDeliveryDao.class).getById(id));
    }

    /** Stores a package with its entities: entity id, sent to FENRONIA ("true"/"false"), charge guid, payment guid, ... */
    protected static void pkg(final String id, final String... quads) {
        // The package starts as NEW, and every entity starts with FENRONIA code "own", so tests
        // can see which entities a job changed.
        inTransaction(() -> {
            Packages p = new Packages();
            p.setId(id);
            p.setStatus(Packages.PackageStatusCode.NEW.name());
            context.getBean(PackagesDao.class).save(p);
            // The arguments must come in groups of four; ("E1", "true", "C-NEW", null) makes one
            // entity sent to FENRONIA, linked to charge C-NEW and to no payment.
            for (int i = 0; i < quads.length; i += 4) {
                PackageEntities e = new PackageEntities();
                e.setGuid(UUID.randomUUID().toString());
                e.setPackages(p);
                e.setEntityId(quads[i]);
                e.setIsSendFenronia(Boolean.parseBoolean(quads[i + 1]));
                e.setFenroniaCode("own");
                e.setChargeGuid(quads[i + 2]);
                e.setPaymentGuid(quads[i + 3]);
                context.getBean(PackageEntitiesDao.class).save(e);
            }
            return null;
        });
    }

    protected static Packages pkg(final String id) {
        return inTransaction(() -> context.getBean(PackagesDao.class).getById(id));
    }

    protected static PackageEntities packageEntity(final String packageId, final String entityId) {
        return inTransaction(() -> context.getBean(PackageEntitiesDao.class).getByPackageAndEntityId(packageId, entityId));
    }

    protected static void charge(final String guid, final String billId, final boolean active, final String originalGuid) {
        inTransaction(() -> {
            Charges c = new Charges();
            c.setGuid(guid);
            c.setBillId(billId);
            c.setIsActive(active);
            // The original is looked up by guid inside this transaction, so it must have been
            // saved by an earlier charge call.
            c.setCharges(originalGuid == null ? null : context.getBean(ChargesDao.class).getById(originalGuid));
            context.getBean(ChargesDao.class).save(c);
            return null;
        });
    }

    protected static boolean chargeActive(final String guid) {
        return inTransaction(() -> context.getBean(ChargesDao.class).getById(guid).isIsActive());
    }

    protected static void payment(final String guid, final String paymentId, final boolean active, final String originalGuid) {
        inTransaction(() -> {
            Payments p = new Payments();
            p.setGuid(guid);
            p.setPaymentId(paymentId);
            p.setIsActive(active);
            // As with charges, an original payment must already be saved before a payment that
            // names it.
            p.setPayments(originalGuid == null ? null : context.getBean(PaymentsDao.class).getById(originalGuid));
            context.getBean(PaymentsDao.class).save(p);
            return null;
        });
    }

    protected static boolean paymentActive(final String guid) {
        // Reads the flag in a fresh transaction, so it shows the value a job committed.
        return inTransaction(() -> context.getBean(PaymentsDao.class).getById(guid).isIsActive());
    }
}
