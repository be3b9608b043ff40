/*
 * Answers each charge-creation request with a ticket saying the operation is not supported, built
 * through the inherited response helpers and written into the caller's holder instead of being
 * returned; the sender and the request body are ignored.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.unp.main.service.fenronia.FenroNiaServiceUtil;
import com.valritix.unp.main.service.util.ErrorBean;

import javax.xml.ws.Holder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.chargecreationrequest.ChargeCreationRequestType;

/**
 * Операция выставления начислений, которая здесь не поддерживается.
 */
@Component
public class ChargeCreationOperation extends CommonOperation {

    @SuppressWarnings("unused")
    @Autowired(required=false)
    private FenroNiaServiceUtil fenroNiaServiceUtil;


    /**
     * Отвечает квитанцией о том, что операция не поддерживается.
     */
    public void process(String senderCode, String senderIdentifier
            , Holder<MessageDataType> messageData, ChargeCreationRequestType request, String rqId) {

                // Only rqId is carried into the reply so the caller can match it to its request,
                // and the holder's previous value is replaced; the third ticket argument is left
                // null.
                messageData.value = responseUtils.createMessageDataType(
                        responseUtils.createTicket(
                                ErrorBean.OPERATION_NOT_SUPPORTED.getExternalCode(),
                                ErrorBean.OPERATION_NOT_SUPPORTED.getText(),
                                null
                        ), rqId);
    }

}
