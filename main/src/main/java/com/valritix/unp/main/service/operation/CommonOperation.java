/*
 * Base class for the Spring operation beans, holding the injected data-access objects, the Dozer
 * mapper, the response helpers, three task executors and five remote SOAP clients that subclasses
 * call. At startup its init gives four of those clients' HTTP conduits receive and connection
 * timeouts read from properties; the acknowledgment client is configured by its own subclass
 * instead. createAsyncPackage stores the raw request as a new package row in a separate
 * transaction and returns the row's generated id, for later processing.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.catalog.client.CatalogService;
import com.valritix.ebpp.doc.transfer.client.BillsService;
import com.valritix.ebpp.doc.transfer.client.ObjectFactory;
import com.valritix.ebpp.doc.transfer.client.PaymentsServicePort;
import com.valritix.ebpp.doc.transfer.client.QuittancesService;
import com.valritix.unp.common.util.JAXBUtil;
import com.valritix.unp.common.util.UUIDUtil;
import com.valritix.unp.dbaccess.dao.IncomesDao;
import com.valritix.unp.dbaccess.dao.PackagesDao;
import com.valritix.unp.dbaccess.dao.ServicesDao;
import com.valritix.unp.dbaccess.model.Packages;
import com.valritix.unp.main.service.db.BsCpProvidersService;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.codec.binary.Base64;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.valritix.fenronia._2000.acknowledgmentservice.AcknowledgmentService;
import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public abstract class CommonOperation {

    /**
     * Named after the runtime subclass, so log entries show the concrete operation rather than
     * this base class.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass().getName());
    protected ObjectFactory docTransferClientObjectFactory = new ObjectFactory();
    protected ru.roskazna.fenronia.xsd._116.pgu_chargesresponse.ObjectFactory objectFactoryExportChargesResponse = new ru.roskazna.fenronia.xsd._116.pgu_chargesresponse.ObjectFactory();
    /**
     * Subclasses use this factory to wrap their response payloads, such as export-charges or
     * acknowledgment data, into JAXB elements before setting them on a response message.
     */
    protected ru.roskazna.fenronia.xsd._116.messagedata.ObjectFactory objectFactoryMessageDataResponse = new ru.roskazna.fenronia.xsd._116.messagedata.ObjectFactory();
    protected String ITM = "STZmMjRmMGU5LTA4NGQtNGMzNC04OTE4LTc3ZjA2Mjc3YTc5MA==";

    @Resource(name = "mainDozerMapper")
    protected Mapper mapper;

    @Autowired
    protected JAXBUtil jaxbUtil;

    @Autowired
    protected PackagesDao packagesDao;

    @Autowired
    protected IncomesDao incomesDao;

    @Autowired
    protected ServicesDao servicesDao;

    /**
     * Spring has several TaskExecutor beans to choose from, so each of these three fields is
     * resolved by matching its name to a bean name; renaming a field changes which executor it
     * gets.
     */
    @Autowired
    protected TaskExecutor importChargesAsyncExecutor;

    @Autowired
    protected TaskExecutor importPaymentsAsyncExecutor;

    @Autowired
    protected TaskExecutor importIncomesAsyncExecutor;

    @Autowired
    protected ResponseUtils responseUtils;

    @Autowired
    protected BsCpProvidersService bsCpProvidersService;

    @Autowired
    protected BillsService ebppBillServiceClient;

    /**
     * Timeouts are in milliseconds and are applied in init; in CXF's client policy a value of 0
     * means no limit.
     */
    @Value("${ebpp.bill.service.receive.timeout.milliseconds}")
    protected int ebppBillServiceReceiveTimeout;

    @Value("${ebpp.bill.service.connection.timeout.milliseconds}")
    protected int ebppBillServiceConnectionTimeout;

    @Autowired
    protected PaymentsServicePort ebppPaymentServiceClient;

    @Value("${ebpp.payment.service.receive.timeout.milliseconds}")
    protected int ebppPaymentServiceReceiveTimeout;

    @Value("${ebpp.payment.service.connection.timeout.milliseconds}")
    protected int ebppPaymentServiceConnectionTimeout;

    /**
     * Unlike the other four clients, this one gets its timeouts only from
     * DoAcknowledgmentOperation's own init, not from the init here.
     */
    @Autowired
    protected AcknowledgmentService ebppAcknowledgmentServiceClient;

    @Value("${ebpp.acknowledgment.service.receive.timeout.milliseconds}")
    protected int ebppAcknowledgmentServiceReceiveTimeout;

    @Value("${ebpp.acknowledgment.service.connection.timeout.milliseconds}")
    protected int ebppAcknowledgmentServiceConnectionTimeout;

    @Autowired
    protected QuittancesService ebppQuittancesServiceClient;

    @Value("${ebpp.quittances.service.receive.timeout.milliseconds}")
    protected int ebppQuittancesServiceReceiveTimeout;

    @Value("${ebpp.quittances.service.connection.timeout.milliseconds}")
    protected int ebppQuittancesServiceConnectionTimeout;

    @Autowired
    protected CatalogService ebppCatalogServiceClient;

    @Value("${ebpp.catalog.service.receive.timeout.milliseconds}")
    protected int ebppCatalogServiceReceiveTimeout;

    @Value("${ebpp.catalog.service.connection.timeout.milliseconds}")
    protected int ebppCatalogServiceConnectionTimeout;

    /**
     * REQUIRES_NEW commits the package row on its own, so it stays saved even if the caller's
     * transaction later rolls back; the work itself is in the static body, which takes the
     * operation explicitly.
     */
    @Transactional(propagation= Propagation.REQUIRES_NEW)
    protected String createAsyncPackage(String fullRequest) {
        return createAsyncPackageBody(this, fullRequest);
    }

    // Сохраняет новый пакет с исходным запросом и возвращает его идентификатор
    static final String createAsyncPackageBody(CommonOperation operation, String fullRequest) {

        Packages packageAsync = new Packages();

        // The id is an XML-style identifier made from the prefix held by responseUtils; it is both
        // the row key and the value returned to the caller.
        String packageId = UUIDUtil.generateXmlID(operation.responseUtils.UNP_XSD_ID_PREFIX);

        packageAsync.setId(packageId);
        // Stored as the enum constant's name, so the column holds the text NEW, and renaming the
        // constant would change the persisted values.
        packageAsync.setStatus(Packages.PackageStatusCode.NEW.name());
        packageAsync.setInsertDate(new Date());
        // The request arrives as Base64 text and is stored as its decoded bytes; commons-codec
        // skips characters outside the Base64 alphabet rather than failing.
        packageAsync.setFullRequest(Base64.decodeBase64(fullRequest));

        // The id is returned only after save, so it always names a row written within this new
        // transaction.
        operation.packagesDao.save(packageAsync);
        return packageId;
    }

    @PostConstruct
    private void init() {
        Client ebppBillServiceClientC = ClientProxy.getClient(ebppBillServiceClient);
        // The cast assumes each client uses HTTP transport; if one does not, the
        // ClassCastException makes bean creation fail at startup.
        HTTPConduit ebppBillServiceHttp = (HTTPConduit) ebppBillServiceClientC.getConduit();
        HTTPClientPolicy ebppBillServiceHttpClientPolicy = new HTTPClientPolicy();
        ebppBillServiceHttpClientPolicy.setReceiveTimeout(ebppBillServiceReceiveTimeout);
        ebppBillServiceHttpClientPolicy.setConnectionTimeout(ebppBillServiceConnectionTimeout);
        ebppBillServiceHttp.setClient(ebppBillServiceHttpClientPolicy);

        Client ebppPaymentServiceClientC = ClientProxy.getClient(ebppPaymentServiceClient);
        HTTPConduit ebppPaymentServiceHttp = (HTTPConduit) ebppPaymentServiceClientC.getConduit();
        HTTPClientPolicy ebppPaymentServiceHttpClientPolicy = new HTTPClientPolicy();
        ebppPaymentServiceHttpClientPolicy.setReceiveTimeout(ebppPaymentServiceReceiveTimeout);
        ebppPaymentServiceHttpClientPolicy.setConnectionTimeout(ebppPaymentServiceConnectionTimeout);
        ebppPaymentServiceHttp.setClient(ebppPaymentServiceHttpClientPolicy);

        Client ebppQuittancesServiceClientC = ClientProxy.getClient(ebppQuittancesServiceClient);
        HTTPConduit ebppQuittancesServiceHttp = (HTTPConduit) ebppQuittancesServiceClientC.getConduit();
        HTTPClientPolicy ebppQuittancesServiceHttpClientPolicy = new HTTPClientPolicy();
        ebppQuittancesServiceHttpClientPolicy.setReceiveTimeout(ebppQuittancesServiceReceiveTimeout);
        ebppQuittancesServiceHttpClientPolicy.setConnectionTimeout(ebppQuittancesServiceConnectionTimeout);
        ebppQuittancesServiceHttp.setClient(ebppQuittancesServiceHttpClientPolicy);

        Client ebppCatalogServiceClientC = ClientProxy.getClient(ebppCatalogServiceClient);
        HTTPConduit ebppCatalogServiceHttp = (HTTPConduit) ebppCatalogServiceClientC.getConduit();
        HTTPClientPolicy ebppCatalogServiceHttpClientPolicy = new HTTPClientPolicy();
        ebppCatalogServiceHttpClientPolicy.setReceiveTimeout(ebppCatalogServiceReceiveTimeout);
        ebppCatalogServiceHttpClientPolicy.setConnectionTimeout(ebppCatalogServiceConnectionTimeout);
        ebppCatalogServiceHttp.setClient(ebppCatalogServiceHttpClientPolicy);
    }

}
