/*
 * Declares one operation that sends a DOM node over HTTP together with sender, role, request and
 * ebppId details. The nested enum lists six operation names.
 */
package com.valritix.unp.main.service.fenronia;

import com.valritix.unp.main.service.db.bean.SenderBean;

import javax.xml.ws.Holder;

import org.w3c.dom.Node;

import ru.gosuslugi.smev.rev120315.MessageDataType;

public interface FenroNiaServiceUtil {

    enum Operations {
        ImportPaymentRequestType,
        PackageStatusRequestType,
        DoAcknowledgmentRequestType,
        ImportCertificateRequestType,
        ChargeCreationRequestType,
        DataRequest;
    }

    /**
     * The operation is taken as a String rather than an Operations constant. messageData is a
     * JAX-WS Holder, so an implementation can hand a value back to the caller through it.
     */
    void sendHttpMessage(Node msg,
                                String senderIdentifier,
                                String senderRole,
                                Holder<MessageDataType> messageData,
                                String rqId,
                                String operation,
                                SenderBean sender,
                                String ebppId) ;
}
