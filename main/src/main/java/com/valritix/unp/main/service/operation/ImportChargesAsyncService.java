/*
 * Sends one prepared bill transfer request to the ebpp document-transfer web service as a
 * background task, and records any failure on the stored package row. The constructor captures the
 * sender identity, the request and the package id, and the SpringBeanAutowiringSupport superclass
 * fills the @Autowired and @Value fields from the current web application context. run loads the
 * package, sets HTTP timeouts on the client proxy's conduit and calls loadCharges. Each failure is
 * mapped to an ERROR status, an error code, a description and a stack trace, which are then saved.
 * A successful call writes nothing to the package here.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.transfer.client.BillTransferMsgRqType;
import com.valritix.ebpp.doc.transfer.client.DocTransfer;
import com.valritix.unp.dbaccess.dao.PackagesDao;
import com.valritix.unp.dbaccess.model.Packages;
import com.valritix.unp.main.service.db.BsCpProvidersService;
import com.valritix.unp.main.service.util.ErrorBean;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

import javax.xml.bind.MarshalException;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * Сервис ImportChargesAsyncService реализует методы, отправки пакета с начисления в асинхронном режиме.
 *
 */
public class ImportChargesAsyncService extends SpringBeanAutowiringSupport implements Runnable {
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Set once by the constructor and only read in run.
     */
    private String senderIdentifier;
    private String senderRole;
    private BillTransferMsgRqType billTransferRequest;
    private String packageId;

    /**
     * Web service proxy; run reaches its CXF conduit through ClientProxy, so it must be a
     * CXF-created proxy.
     */
    @Autowired
    protected DocTransfer ebppDocTransferServiceClient;

    /**
     * A read timeout of this many milliseconds surfaces as a SocketTimeoutException cause, which
     * run deliberately leaves unrecorded.
     */
    @Value("${ebpp.doc.transfer.service.receive.timeout.milliseconds}")
    private int ebppReceiveTimeout;

    @Value("${ebpp.doc.transfer.service.connection.timeout.milliseconds}")
    private int ebppConnectionTimeout;

    @Autowired
    private PackagesDao packagesDao;

    @Autowired
    private BsCpProvidersService bsCpProvidersService;

    /**
     * The superclass constructor performs the injection before these assignments, so this object
     * is usable even though it is created with new.
     */
    public ImportChargesAsyncService(String senderIdentifier, String senderRole, BillTransferMsgRqType billTransferRequest, String packageId) {
        this.senderIdentifier = senderIdentifier;
        this.senderRole = senderRole;
        this.billTransferRequest = billTransferRequest;
        this.packageId = packageId;
    }

    @Override
    @Transactional
    public void run() {

        Packages packageAsync;

        try {
            // If this throws, only the outer catch runs: it logs and no package row is touched.
            packageAsync = this.packagesDao.getById(packageId);

            // Здесь происходит колл на сервис ебпп
            try {
                // Задаем параметры на взаимодействие по протоколу http
                // При обмене сообщениями
                Client ebppClient = ClientProxy.getClient(this.ebppDocTransferServiceClient);
                HTTPConduit ebppHttp = (HTTPConduit) ebppClient.getConduit();
                // A fresh policy replaces the conduit's whole client policy, leaving only these
                // two timeouts set.
                HTTPClientPolicy ebppHttpClientPolicy = new HTTPClientPolicy();
                ebppHttpClientPolicy.setReceiveTimeout(ebppReceiveTimeout);
                ebppHttpClientPolicy.setConnectionTimeout(ebppConnectionTimeout);
                ebppHttp.setClient(ebppHttpClientPolicy);
                // The fourth argument is passed as null; on normal return the package is left as
                // it was.
                this.ebppDocTransferServiceClient.loadCharges(senderIdentifier, senderRole, billTransferRequest, null, packageId);
            } catch (SOAPFaultException ex) {
                logger.error(ex.getMessage(), ex);
                packageAsync.setErrorText(ExceptionUtils.getStackTrace(ex));
                packageAsync.setStatus(Packages.PackageStatusCode.ERROR.name());
                packageAsync.setUpdateDate(new Date());
                packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.name());
                packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.getText());
                // Defaults to inner error, narrowed to network error only for the chain
                // SOAPFaultException → MarshalException → SocketException.
                Throwable cause = ex.getCause();
                if (cause != null) {
                    if (cause instanceof MarshalException) {
                        Throwable causeLinked = cause.getCause();
                        if (causeLinked != null) {
                            if (causeLinked instanceof SocketException) {
                                packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_NETWORK_ERROR.name());
                                packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_NETWORK_ERROR.getText());
                            }
                        }
                    }
                }

                this.packagesDao.update(packageAsync);
            } catch (WebServiceException ex) {
                // A timed-out read is not marked ERROR and not logged, so the package keeps
                // whatever status it had.
                Throwable cause = ex.getCause();
                if (cause != null && cause instanceof SocketTimeoutException) {
                    // do nothing
                } else {
                    logger.error(ex.getMessage(), ex);
                    packageAsync.setStatus(Packages.PackageStatusCode.ERROR.name());
                    packageAsync.setUpdateDate(new Date());
                    packageAsync.setErrorText(ExceptionUtils.getStackTrace(ex));
                    // A ConnectException cause means the endpoint refused or was unreachable,
                    // giving the dedicated connect code.
                    if (cause != null && cause instanceof ConnectException) { //Сервис недоступен
                        packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_CONNECT_EXCEPTION.name());
                        packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_CONNECT_EXCEPTION.getText());
                    } else {
                        packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.name());
                        packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.getText());
                    }
                    this.packagesDao.update(packageAsync);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                packageAsync.setStatus(Packages.PackageStatusCode.ERROR.name());
                packageAsync.setUpdateDate(new Date());
                packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.name());
                packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.getText());
                packageAsync.setErrorText(ExceptionUtils.getStackTrace(ex));
                this.packagesDao.update(packageAsync);
            }
        } catch (Exception ex) {
            // Despite the message, this also catches exceptions thrown by packagesDao.update
            // inside the handlers above.
            logger.error("Package with id='{}' not found.", packageId);
            logger.error(ex.getMessage(), ex);
        }
    }

}
