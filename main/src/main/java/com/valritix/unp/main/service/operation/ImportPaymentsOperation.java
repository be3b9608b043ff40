/*
 * Converts each document of an import request into a payment-transfer entry, creates a package
 * record from the full request text, and submits the transfer to an asynchronous executor. The
 * reply goes into the holder, not the return value: a success ticket carrying the package id, or a
 * rejection ticket when the executor refuses the task.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.transfer.client.PaymetTransferMsgRqType;
import com.valritix.unp.main.service.interceptor.DocumentSrcBean;
import com.valritix.unp.main.service.util.ErrorBean;

import java.math.BigInteger;
import java.util.List;

import javax.xml.ws.Holder;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType;

/**
 * Импорт платежей в ЕПП
 */
@Component
public class ImportPaymentsOperation extends CommonOperation {

    /**
     * The source list is matched to documents by position, so it must hold at least as many
     * entries as the package has documents, or the get call in the loop throws.
     */
    public void process(String senderCode,                                      //код отправителя
                        String senderIdentifier,                                //идентификатор отправителя
                        String senderRole,                                      //роль отправителя
                        Holder<MessageDataType> messageData,                    //сюда записывается ответ
                        ImportRequestType request,                              //тело запроса
                        List<DocumentSrcBean> paymentsSrcLinkedList,            //src и srcT для каждого документа
                        String rqId,                                            //идентификатор запроса
                        String fullRequest                                      //полный текст запроса
    ) {
        //формируем запрос на передачу платежей
        PaymetTransferMsgRqType paymentTransferRequest = new PaymetTransferMsgRqType();
        List<Object> ebppPayments = paymentTransferRequest.getTransferDataAndSignature();
        List<ImportRequestType.Package.Document> docs = request.getPackage().getDocument();
        // Keeps each document paired with its source entry: the first document takes element 0,
        // the second element 1, and so on.
        int index = 0;
        for (ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType.Package.Document doc : docs) {
            PaymetTransferMsgRqType.TransferData unifoPayment =
                    mapper.map(doc.getFinalPayment(), PaymetTransferMsgRqType.TransferData.class);
            // Every mapped payment gets status 1, whatever the mapper produced.
            unifoPayment.setStatus(BigInteger.valueOf(1));
            // A blank or null originator leaves the mapped value in place instead of overwriting
            // it.
            if (StringUtils.isNotBlank(doc.getOriginatorID())) {
                unifoPayment.setOriginatorId(doc.getOriginatorID());
            }
            unifoPayment.setSrc(paymentsSrcLinkedList.get(index).getSrc());
            unifoPayment.setSrcT(paymentsSrcLinkedList.get(index).getSrcT());
            ebppPayments.add(unifoPayment);
            index++;
        }

        //создаем пакет в БД
        String packageId = createAsyncPackage(fullRequest);

        //запускаем задачу в асинхронном режиме
        try {
            importPaymentsAsyncExecutor.execute(new ImportPaymentsAsyncService(
                    senderIdentifier,
                    senderRole,
                    paymentTransferRequest,
                    packageId
            ));
        } catch (TaskRejectedException tre) {
            logger.error(tre.getMessage(), tre);
            // The rejection ticket carries a null package id, although the package record created
            // above remains.
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(
                            ErrorBean.SERVICE_REJECTED.getExternalCode(),
                            ErrorBean.SERVICE_REJECTED.getText(),
                            null
                    ), rqId
            );
            // Returning here keeps the success reply from replacing the rejection.
            return;
        }

        //формируем ответ с идентификатором пакета
        messageData.value = responseUtils.createMessageDataType(
                responseUtils.createTicket(
                        ErrorBean.SUCCESS.getExternalCode(),
                        ErrorBean.SUCCESS.getText(),
                        packageId
                ), rqId
        );

    }

}
