/*
 * Answers every certificate self-registration request with an OPERATION_NOT_SUPPORTED ticket tied
 * to rqId, without reading senderCode or the request body.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.unp.main.service.util.ErrorBean;

import javax.xml.ws.Holder;

import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.selfadministration.ImportCertificateRequestType;

@Component
public class ImportCertificateOperation extends CommonOperation {

    /**
     *  Действие "Сервис самостоятельной регистрации учетного сертификата".
     */
    public void process(String senderCode, Holder<MessageDataType> messageData,
                        ImportCertificateRequestType request, String rqId) {

        // операция не поддерживается, всегда возвращаем ошибку
        messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.OPERATION_NOT_SUPPORTED.getExternalCode(), ErrorBean.OPERATION_NOT_SUPPORTED.getText(), null), rqId);
    }
}
