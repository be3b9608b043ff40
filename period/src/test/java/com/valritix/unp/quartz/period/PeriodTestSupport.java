/*
 * Boots the period program for integration tests and gives them shared helpers. startPeriod
 * publishes the CryptoStandIn and FenroniaStandIn endpoints on probed ports and writes the
 * settings into system properties. It then starts Jetty on src/main/webapp and keeps its Spring
 * context in a static field. stopPeriod undoes these steps and clears every property that
 * startPeriod set. The other helpers need that context, so startPeriod must run first, typically
 * from a subclass's BeforeClass method.
 */
package com.valritix.unp.quartz.period;

import com.valritix.unp.dbaccess.dao.RnpPeriodSettingsDao;
import com.valritix.unp.dbaccess.model.RnpPeriodSettings;
import com.valritix.unp.stubs.crypto.CryptoStandIn;
import com.valritix.unp.stubs.fenronia.FenroniaStandIn;

import java.io.File;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.xml.ws.Endpoint;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Runs the period export as it is deployed: its web.xml in an embedded server, with the crypto and FENRONIA stand-ins
 * on free ports and an in-memory database. The FENRONIA stand-in answers from the documents in {@link #folder}, one
 * per page, and the scheduler's own rule never fires during a test (the tests call it).
 */
public abstract class PeriodTestSupport {

    /**
     * Id of the RnpPeriodSettings row that both periodSettings helpers look up; this class reads
     * and changes that row but never creates it.
     */
    public static final String SETTINGS_GUID = "636cfd3a-6e83-45d4-9114-1dfdb7f2b50e";

    protected static WebApplicationContext context;
    protected static String baseUrl;
    protected static File folder;

    private static Server jetty;
    private static Endpoint crypto;
    private static Endpoint fenronia;
    private static Properties settings;

    /** Starts the program; settings override period.properties. */
    protected static void startPeriod(String... settingPairs) throws Exception {
        String cryptoUrl = "http://localhost:" + freePort() + "/CryptoService";
        crypto = CryptoStandIn.start(cryptoUrl);
        folder = Files.createTempDirectory("fenronia").toFile();
        String fenroniaUrl = "http://localhost:" + freePort() + "/SmevFENRONIAService";
        fenronia = Endpoint.publish(fenroniaUrl, new FenroniaStandIn(folder.getPath(), 1));

        settings = new Properties();
        // The freshly probed port serves only as a unique suffix, so each started program gets its
        // own in-memory HSQLDB database, with Oracle syntax and MVCC transactions.
        settings.setProperty("jdbc.url", "jdbc:hsqldb:mem:period" + freePort() + ";sql.syntax_ora=true;hsqldb.tx=mvcc");
        settings.setProperty("crypto.service.wsdl", cryptoUrl + "?wsdl");
        settings.setProperty("rnip.fenronia.service.url", fenroniaUrl);
        // Read as second, minute, hour, day, month and weekday, this rule matches only 00:00:00 on
        // 1 January.
        settings.setProperty("ru.megar.scheduled.periodical.export.cron.rule", "0 0 0 1 1 *");
        // Pairs are key then value, and later ones replace the defaults above: ("a", "1", "b",
        // "2") sets a=1 and b=2. An odd count fails on the last key with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settingPairs.length; i += 2) {
            settings.setProperty(settingPairs[i], settingPairs[i + 1]);
        }
        // This must come before jetty.start(), so the values are already visible when the web
        // application loads its configuration.
        System.getProperties().putAll(settings);

        jetty = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading makes the webapp use the test classpath's classes, so beans
        // taken from context can be cast to the types the tests import.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        baseUrl = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
        context = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
    }

    @AfterClass
    public static void stopPeriod() throws Exception {
        // Runs in reverse order of startPeriod; clearing the keys afterwards keeps one test
        // class's settings from leaking into the next.
        jetty.stop();
        crypto.stop();
        fenronia.stop();
        FileUtils.deleteDirectory(folder);
        for (Object key : settings.keySet()) {
            System.clearProperty((String) key);
        }
    }

    protected static int freePort() throws Exception {
        // Binding to port 0 yields a port that is free at that moment; try-with-resources closes
        // the socket so the caller can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static <T> T inTransaction(final Callable<T> work) {
        // A runtime exception from the callback makes TransactionTemplate roll back. Because
        // doInTransaction declares no checked exceptions, checked ones are wrapped in
        // IllegalStateException, which gets them the same rollback.
        return new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(new TransactionCallback<T>() {
            @Override
            public T doInTransaction(TransactionStatus status) {
                try {
                    return work.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    protected static RnpPeriodSettings periodSettings() {
        return inTransaction(new Callable<RnpPeriodSettings>() {
            @Override
            public RnpPeriodSettings call() {
                return context.getBean(RnpPeriodSettingsDao.class).getById(SETTINGS_GUID);
            }
        });
    }

    /** A payment document (pi:FinalPayment) for charge B1 to the payee 7700000001 with that KPP. */
    protected static String payment(String uip, String paymentDate, long amount, String payeeKpp, String meaning) {
        // Arguments go into the text unescaped, so they must be XML-safe values; an amount of 100
        // yields <pi:Amount>100</pi:Amount>.
        return "<pi:FinalPayment xmlns:pi=\"http://roskazna.ru/fenronia/xsd/116/PaymentInfo\""
                + " xmlns:org=\"http://roskazna.ru/fenronia/xsd/116/Organization\" xmlns:com=\"http://roskazna.ru/fenronia/xsd/116/Common\">"
                + "<pi:SupplierBillID>B1</pi:SupplierBillID><pi:Amount>" + amount + "</pi:Amount>"
                + "<pi:PaymentDate>" + paymentDate + "</pi:PaymentDate>"
                + "<pi:PaymentIdentificationData><pi:SystemIdentifier>" + uip + "</pi:SystemIdentifier></pi:PaymentIdentificationData>"
                + "<pi:Payee><pi:PayeeINN>7700000001</pi:PayeeINN><pi:PayeeKPP>" + payeeKpp + "</pi:PayeeKPP>"
                + "<pi:PayeeBankAcc><org:AccountNumber>40101810800000010041</org:AccountNumber>"
                + "<org:Bank><org:BIK>044583001</org:BIK></org:Bank></pi:PayeeBankAcc></pi:Payee>"
                + "<pi:ChangeStatus><com:Meaning>" + meaning + "</com:Meaning></pi:ChangeStatus></pi:FinalPayment>";
    }

    /** Sets delay, interval (seconds) and last export date of the export. */
    protected static void periodSettings(final Date lastExportDate, final int delay, final int interval) {
        inTransaction(new Callable<Object>() {
            @Override
            public Object call() {
                RnpPeriodSettings settings = context.getBean(RnpPeriodSettingsDao.class).getById(SETTINGS_GUID);
                settings.setLastExportDate(lastExportDate);
                settings.setDelay(delay);
                settings.setInterval(interval);
                return null;
            }
        });
    }

    /** Waits until the condition holds, for the jobs on their own threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Checks at most 100 times, 100 ms apart, about 10 s in all; a condition that is already
        // true returns without sleeping. A timeout returns silently, which leaves the failure to
        // the caller's assertions.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }
}
