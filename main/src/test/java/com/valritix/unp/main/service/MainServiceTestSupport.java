/*
 * Shared base for the main-service integration tests. startMainService starts CryptoStandIn,
 * RbacStandIn and EbppStandIn on ports from freePort, passes their addresses and a fresh in-memory
 * HSQLDB URL to the web application as system properties, then runs Jetty on the webapp folder and
 * keeps its Spring context. The seeding helpers participants, bsProvider and cpProvider use that
 * context and the participants file, so startMainService must run first. Tests build envelopes
 * with request, send them with call and read ErrInfo values with resultCode and resultData. JUnit
 * runs stopMainService after the class; it stops all four servers and clears the system properties
 * that were set.
 */
package com.valritix.unp.main.service;

import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.CpProvidersDao;
import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.CpProviders;
import com.valritix.unp.stubs.crypto.CryptoStandIn;
import com.valritix.unp.stubs.ebpp.EbppStandIn;
import com.valritix.unp.stubs.rbac.RbacStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;

import org.apache.commons.io.IOUtils;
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
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Runs the main service as it is deployed: its web.xml in an embedded server, with the crypto, RBAC and EBPP
 * stand-ins on free ports and an in-memory database. Requests go over HTTP to the CXF endpoint.
 */
public abstract class MainServiceTestSupport {

    /**
     * SOAPAction sent by the one-argument call; RequestChecksTest shows that a request with no
     * action or another action gets a different result code.
     */
    public static final String ACTION = "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/FENRONIATransferMsg";
    /**
     * Namespace of the ResultCode and ResultData elements that resultCode and resultData look up
     * in answers.
     */
    public static final String ERRINFO_NS = "http://roskazna.ru/fenronia/xsd/116/ErrInfo";

    /**
     * Spring context of the deployed web application, set at the end of startMainService;
     * inTransaction and the seeding helpers look up their beans in it.
     */
    protected static WebApplicationContext context;
    /**
     * Full address of the CXF endpoint, built from the port Jetty actually bound at start.
     */
    protected static String serviceUrl;
    /**
     * Temporary file whose path RbacStandIn receives at start; participants rewrites it later, and
     * it is deleted when the JVM exits.
     */
    protected static File participants;
    /**
     * Running EbppStandIn, kept so stopMainService can stop it and tests can work with it
     * directly.
     */
    protected static EbppStandIn ebpp;
    /** Base address of the EBPP stand-in, e.g. to start it again after a test stopped it. */
    protected static String ebppUrl;

    private static Server jetty;
    private static Endpoint crypto;
    private static Endpoint rbac;
    /**
     * Every property copied into the system properties at start, kept so stopMainService clears
     * exactly those keys.
     */
    private static Properties settings;

    /**
     * Starts the service; settings override main.properties (e.g. sign.request.check=true).
     */
    protected static void startMainService(String... settingPairs) throws Exception {
        String cryptoUrl = "http://localhost:" + freePort() + "/CryptoService";
        crypto = CryptoStandIn.start(cryptoUrl);
        // createTempFile creates an empty file, so RbacStandIn gets the path before any
        // participant is written; participants fills it in afterwards.
        participants = File.createTempFile("participants", ".properties");
        participants.deleteOnExit();
        String rbacUrl = "http://localhost:" + freePort() + "/RBACAuthorization";
        rbac = RbacStandIn.start(rbacUrl, participants.getPath());

        settings = new Properties();
        // System.nanoTime in the database name gives each start its own in-memory HSQLDB, for
        // example main123456789, so rows from one test class do not appear in the next one in the
        // same JVM. The options switch on Oracle syntax and MVCC transactions.
        settings.setProperty("jdbc.url", "jdbc:hsqldb:mem:main" + System.nanoTime() + ";sql.syntax_ora=true;hsqldb.tx=mvcc");
        settings.setProperty("crypto.service.wsdl", cryptoUrl + "?wsdl");
        settings.setProperty("rbac.service.url", rbacUrl);
        // One EbppStandIn base address serves all six EBPP service URLs, which differ only in
        // their path.
        ebppUrl = "http://localhost:" + freePort();
        ebpp = EbppStandIn.start(ebppUrl);
        settings.setProperty("ebpp.doc.transfer.service.url", ebppUrl + "/DocTransfer");
        settings.setProperty("ebpp.bill.service.url", ebppUrl + "/BillsService");
        settings.setProperty("ebpp.payment.service.url", ebppUrl + "/PaymentsService");
        settings.setProperty("ebpp.quittances.service.url", ebppUrl + "/QuittancesService");
        settings.setProperty("ebpp.catalog.service.url", ebppUrl + "/CatalogService");
        settings.setProperty("ebpp.acknowledgment.service.url", ebppUrl + "/AcknowledgmentService");
        // Caller pairs are read as name, value, name, value and are applied last, so they override
        // the defaults above; an odd count makes settingPairs[i + 1] go out of range.
        for (int i = 0; i < settingPairs.length; i += 2) {
            settings.setProperty(settingPairs[i], settingPairs[i + 1]);
        }
        // The settings reach the web application as system properties, so they are set before
        // jetty.start, when its context comes up.
        System.getProperties().putAll(settings);

        // Port 0 lets Jetty pick a free port; the port it got is read from its first connector
        // once it has started.
        jetty = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-loader priority loads classes from the test class path first, so the webapp's
        // beans share their classes with the test and context.getBean(BsProvidersDao.class) can
        // find them.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        serviceUrl = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
                + "/services/SmevFENRONIAService";
        // getRequiredWebApplicationContext throws if the webapp has no root Spring context, so a
        // failed start surfaces here rather than in a test.
        context = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
    }

    @AfterClass
    public static void stopMainService() throws Exception {
        jetty.stop();
        crypto.stop();
        rbac.stop();
        ebpp.stop();
        // Only the keys set at start are cleared, so other system properties survive and the next
        // class's startMainService begins clean.
        for (Object key : settings.keySet()) {
            System.clearProperty((String) key);
        }
    }

    protected static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes the RBAC stand-in's participants: identifier, status, allowed operations ("*" for all).
     */
    protected static void participants(String... triples) throws Exception {
        // Each triple is identifier, status, operations; for example (P00001, 1, *) becomes
        // P00001.status=1 and P00001.operations=*.
        Properties p = new Properties();
        for (int i = 0; i < triples.length; i += 3) {
            p.setProperty(triples[i] + ".status", triples[i + 1]);
            p.setProperty(triples[i] + ".operations", triples[i + 2]);
        }
        // FileOutputStream truncates the file, so each call replaces every participant written
        // before.
        try (OutputStream out = new FileOutputStream(participants)) {
            p.store(out, null);
        }
    }

    /**
     * Runs the work in a transaction from the webapp's own transaction manager and returns its
     * result. A checked exception from the work is wrapped in IllegalStateException, which as a
     * runtime exception makes TransactionTemplate roll back.
     */
    protected static <T> T inTransaction(final Callable<T> work) {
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

    /**
     * Saves one BsProviders row in its own transaction, which commits when call returns, so the
     * running service can see it; duplicate is a Boolean here, so null is accepted, unlike
     * cpProvider.
     */
    protected static void bsProvider(final String ebppId, final boolean active, final String orgType, final Boolean duplicate,
                                     final String unifoSenderId, final String unifoSenderRole, final String inn, final String kpp) {
        inTransaction(new Callable<Object>() {
            @Override
            public Object call() {
                BsProviders provider = new BsProviders(ebppId);
                provider.setEbppId(ebppId);
                provider.setIsActive(active);
                provider.setOrgType(orgType);
                provider.setIsDuplicate(duplicate);
                provider.setUnifoSenderId(unifoSenderId);
                provider.setUnifoSenderRole(unifoSenderRole);
                provider.setInn(inn);
                provider.setKpp(kpp);
                context.getBean(BsProvidersDao.class).save(provider);
                return null;
            }
        });
    }

    /**
     * Same for a CpProviders row, whose guid is also set to the ebppId.
     */
    protected static void cpProvider(final String ebppId, final boolean active, final String orgType, final boolean duplicate) {
        inTransaction(new Callable<Object>() {
            @Override
            public Object call() {
                CpProviders provider = new CpProviders();
                provider.setGuid(ebppId);
                provider.setEbppId(ebppId);
                provider.setIsActive(active);
                provider.setOrgType(orgType);
                provider.setIsDuplicate(duplicate);
                context.getBean(CpProvidersDao.class).save(provider);
                return null;
            }
        });
    }

    /**
     * A FENRONIATransferMsg envelope from sender code PRV001 whose RequestMessage holds the given content.
     */
    protected static String request(String id, String senderIdentifier, String requestContent) {
        // Builds the envelope by plain concatenation, so id, senderIdentifier and content are
        // inserted unescaped. The content must be well-formed XML and may use the unifo, smev, msg
        // and md prefixes declared on FENRONIATransferMsg, for example md:ExportRequest.
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<unifo:FENRONIATransferMsg xmlns:unifo=\"http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/\""
                + " xmlns:smev=\"http://smev.gosuslugi.ru/rev120315\" xmlns:msg=\"http://roskazna.ru/fenronia/xsd/116/Message\""
                + " xmlns:md=\"http://roskazna.ru/fenronia/xsd/116/MessageData\"><smev:Message>"
                + "<smev:Sender><smev:Code>PRV001</smev:Code><smev:Name>Provider</smev:Name></smev:Sender>"
                + "<smev:Recipient><smev:Code>UNP001</smev:Code><smev:Name>UNP</smev:Name></smev:Recipient>"
                + "<smev:ServiceName>UNP</smev:ServiceName><smev:TypeCode>GSRV</smev:TypeCode><smev:Status>REQUEST</smev:Status>"
                + "<smev:Date>2024-05-01T10:00:00</smev:Date><smev:ExchangeType>2</smev:ExchangeType></smev:Message>"
                + "<smev:MessageData><smev:AppData><msg:RequestMessage Id=\"" + id + "\" timestamp=\"2024-05-01T10:00:00\""
                + " senderIdentifier=\"" + senderIdentifier + "\">" + requestContent + "</msg:RequestMessage>"
                + "</smev:AppData></smev:MessageData></unifo:FENRONIATransferMsg></soapenv:Body></soapenv:Envelope>";
    }

    /**
     * Posts the envelope with the given SOAPAction (null for none) and parses the answer.
     */
    protected static Document call(String envelope, String soapAction) throws Exception {
        // Every call opens a new connection to serviceUrl.
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        if (soapAction != null) {
            // The action is wrapped in double quotes, the way SOAP 1.1 clients send it.
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        }
        connection.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
        // A status of 400 or above has no input stream, so the error stream is read instead; SOAP
        // faults come back with status 500 and are parsed like any other answer.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] answer = IOUtils.toByteArray(in);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed, otherwise getElementsByTagNameNS in text finds nothing.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
    }

    protected static Document call(String envelope) throws Exception {
        return call(envelope, ACTION);
    }

    /** Text of the first element of that name in the namespace, or null. */
    protected static String text(Document doc, String ns, String localName) {
        // Searches the whole document in document order, so when several elements match, the first
        // one wins.
        NodeList nodes = doc.getElementsByTagNameNS(ns, localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    protected static String resultCode(Document answer) {
        return text(answer, ERRINFO_NS, "ResultCode");
    }

    protected static String resultData(Document answer) {
        return text(answer, ERRINFO_NS, "ResultData");
    }

    /** Waits until the condition holds, for the asynchronous imports. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 100 ms intervals, about 10 seconds in all, then returns without
        // error even if the condition never held, so callers must assert the outcome afterwards.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }
}
