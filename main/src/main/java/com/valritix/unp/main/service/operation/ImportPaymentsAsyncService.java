/*
 * Sends a payment transfer request to an external SOAP document transfer service as a Runnable
 * task and records any failure on the matching package row. The caller builds the task with the
 * sender, the request and a package id, then runs it. run loads the package, sets HTTP timeouts on
 * the service client and calls loadPayments. On failure, the exception type and its cause chain
 * pick an error code and description, and the package is marked ERROR with the stack trace and
 * saved. On success, or on a receive timeout, the package is not changed here.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.transfer.client.DocTransfer;
import com.valritix.ebpp.doc.transfer.client.PaymetTransferMsgRqType;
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

public class ImportPaymentsAsyncService extends SpringBeanAutowiringSupport implements Runnable {

    protected Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * All four values are passed unchanged to loadPayments, and packageId is also the key used to
     * load the package row.
     */
    private String senderIdentifier;
    private String senderRole;
    private PaymetTransferMsgRqType paymentTransferRequest;
    private String packageId;

    @Autowired
    protected DocTransfer ebppDocTransferServiceClient;

    /**
     * Both timeouts are in milliseconds and are applied again on every run, just before the call.
     */
    @Value("${ebpp.doc.transfer.service.receive.timeout.milliseconds}")
    private int ebppReceiveTimeout;

    @Value("${ebpp.doc.transfer.service.connection.timeout.milliseconds}")
    private int ebppConnectionTimeout;

    @Autowired
    private PackagesDao packagesDao;

    @Autowired
    private BsCpProvidersService bsCpProvidersService;

    public ImportPaymentsAsyncService(String senderIdentifier, String senderRole, PaymetTransferMsgRqType paymentTransferRequest, String packageId) {
        this.senderIdentifier = senderIdentifier;
        this.senderRole = senderRole;
        this.paymentTransferRequest = paymentTransferRequest;
        this.packageId = packageId;
    }

    @Override
    @Transactional
    public void run() {
        try {
            // If the lookup throws, the outer catch only logs, because no package entity exists to
            // mark as failed.
            Packages packageAsync = packagesDao.getById(packageId);
            try {
                //http request timeouts
                Client ebppClient = ClientProxy.getClient(ebppDocTransferServiceClient);
                HTTPConduit ebppHttp = (HTTPConduit) ebppClient.getConduit();
                // A new policy replaces the conduit's current one, so any setting other than these
                // two timeouts goes back to the policy defaults.
                HTTPClientPolicy ebppHttpClientPolicy = new HTTPClientPolicy();
                ebppHttpClientPolicy.setReceiveTimeout(ebppReceiveTimeout);
                ebppHttpClientPolicy.setConnectionTimeout(ebppConnectionTimeout);
                ebppHttp.setClient(ebppHttpClientPolicy);
                //sending payments to ebpp
                ebppDocTransferServiceClient.loadPayments(senderIdentifier, senderRole, paymentTransferRequest, null, packageId);
            } catch (SOAPFaultException ex) {
                // SOAPFaultException is a subclass of WebServiceException, so this handler must
                // come before the next one, or it would never run.
                logger.error(ex.getMessage(), ex);
                packageAsync.setErrorText(ExceptionUtils.getStackTrace(ex));
                packageAsync.setStatus(Packages.PackageStatusCode.ERROR.name());
                packageAsync.setUpdateDate(new Date());
                packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.name());
                packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.getText());
                // Inner error is set first as the default. A SocketException wrapped in a
                // MarshalException overrides it with the network error code.
                Throwable cause = ex.getCause();
                if (cause != null && cause instanceof MarshalException) {
                    Throwable causeLinked = cause.getCause();
                    // For example, a fault caused by a MarshalException that is itself caused by a
                    // SocketException gets NETWORK_ERROR, while a MarshalException with any other
                    // cause keeps INNER_ERROR.
                    if (causeLinked != null && causeLinked instanceof SocketException) {
                        packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_NETWORK_ERROR.name());
                        packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_NETWORK_ERROR.getText());
                    }
                }
                packagesDao.update(packageAsync);
            } catch (WebServiceException ex) {
                Throwable cause = ex.getCause();
                // Only a direct SocketTimeoutException cause leaves the package untouched and
                // unlogged; any other cause marks it ERROR.
                if (cause != null && cause instanceof SocketTimeoutException) {
                    //receive timeout: the package is left unchanged
                } else {
                    logger.error(ex.getMessage(), ex);
                    packageAsync.setStatus(Packages.PackageStatusCode.ERROR.name());
                    packageAsync.setUpdateDate(new Date());
                    packageAsync.setErrorText(ExceptionUtils.getStackTrace(ex));
                    // Only a direct cause counts here. A WebServiceException whose cause is a
                    // ConnectException gets CONNECT_EXCEPTION, but one where the ConnectException
                    // sits deeper in the chain gets INNER_ERROR.
                    if (cause != null && cause instanceof ConnectException) {
                        packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_CONNECT_EXCEPTION.name());
                        packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_CONNECT_EXCEPTION.getText());
                    } else {
                        packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.name());
                        packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.getText());
                    }
                    packagesDao.update(packageAsync);
                }
            } catch (Exception ex) {
                // This catches everything else from the setup or the call, for example a
                // ClassCastException if the conduit is not an HTTPConduit.
                logger.error(ex.getMessage(), ex);
                packageAsync.setStatus(Packages.PackageStatusCode.ERROR.name());
                packageAsync.setUpdateDate(new Date());
                packageAsync.setErrorCode(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.name());
                packageAsync.setErrorDesc(ErrorBean.SERVICE_DOC_TRANSFER_INNER_ERROR.getText());
                packageAsync.setErrorText(ExceptionUtils.getStackTrace(ex));
                // If packageAsync is null, the setters in any of these handlers throw before this
                // update, and control passes to the outer catch.
                packagesDao.update(packageAsync);
            }
        } catch (Exception ex) {
            // These same two lines are logged whatever escaped the inner block, including a failed
            // update inside one of the handlers above; in that case the package keeps its stored
            // status.
            logger.error("Package with id='{}' not found.", packageId);
            logger.error(ex.getMessage(), ex);
        }
    }

}
