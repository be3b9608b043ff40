/*
 * Converts each document of an import request into charge transfer data for a bill transfer
 * request, creates an async package record, and hands the sending to an executor. The SOAP
 * response is set through the messageData holder: a success ticket carrying the package id, or a
 * rejection ticket if the executor refuses the task. Errors from the remote service never reach
 * this method; they are stored on the package by the background task.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.transfer.client.BillTransferMsgRqType;
import com.valritix.ebpp.doc.transfer.client.ChargeTransferData;
import com.valritix.unp.main.service.interceptor.DocumentSrcBean;
import com.valritix.unp.main.service.util.ErrorBean;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.ws.Holder;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType;

@Component
public class ImportChargesOperation extends CommonOperation {

    /**
     * chargesSrcLinkedList is read by position in parallel with the request documents and must
     * hold at least as many entries, or get(i) throws IndexOutOfBoundsException.
     */
    public void process(String senderCode,
                        String senderIdentifier,
                        String senderRole,
                        Holder<MessageDataType> messageData,
                        ImportRequestType request,
                        List<DocumentSrcBean> chargesSrcLinkedList,
                        String rqId,
                        String fullRequest) {
        // Создаем пакет на начисления, который в дальнейшем будем отдавать в ебпп
        BillTransferMsgRqType billTransferRequest = new BillTransferMsgRqType();
        List<JAXBElement<?>> ebppCharges = billTransferRequest.getTransferDataAndSignature();
        List<ImportRequestType.Package.Document> docs = request.getPackage().getDocument();
        int i = 0;
        for (ImportRequestType.Package.Document doc: docs) {
            ChargeTransferData unifoCharge = mapper.map(doc.getCharge(), ChargeTransferData.class);
            // A blank OriginatorID keeps whatever value the mapper produced.
            if (StringUtils.isNotBlank(doc.getOriginatorID())) {
                unifoCharge.setOriginatorId(doc.getOriginatorID());
            }
            // Document 0 takes src and srcT from list element 0, document 1 from element 1, and so
            // on.
            unifoCharge.setSrc(chargesSrcLinkedList.get(i).getSrc());
            unifoCharge.setSrcT(chargesSrcLinkedList.get(i).getSrcT());
            ebppCharges.add(docTransferClientObjectFactory.createChargeTransferData(unifoCharge));
            i++;
        }

        // The package row must exist before submission because the task loads it by this id.
        String packageId = createAsyncPackage(fullRequest);
        // Создаем отдельный поток, в котором будет выполняться отсылка запроса в ебпп.
        // В результате на этот метод распространится только рантайм-эксепшен (например, переполнение пула потоков),
        // а ошибки ебпп мы узнаем из лога.
        try {
            importChargesAsyncExecutor.execute(new ImportChargesAsyncService(senderIdentifier, senderRole, billTransferRequest, packageId));
        } catch (TaskRejectedException tre) {
            logger.error(tre.getMessage(), tre);
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.SERVICE_REJECTED.getExternalCode(), ErrorBean.SERVICE_REJECTED.getText(), null), rqId);
            return;
        }
        // Returned before the task finishes, so success only means the task was accepted; the
        // caller tracks the outcome by package id.
        messageData.value = responseUtils.createMessageDataType(
                responseUtils.createTicket(ErrorBean.SUCCESS.getExternalCode(), ErrorBean.SUCCESS.getText(), packageId), rqId);
    }



}
