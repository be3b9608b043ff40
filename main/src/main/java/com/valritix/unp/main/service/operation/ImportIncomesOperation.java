/*
 * Accepts an income import request: it creates the async package record from the full request,
 * hands the documents and their source bytes to the import executor, and answers at once with a
 * ticket. The reply is a SUCCESS ticket carrying the package id, or a SERVICE_REJECTED ticket when
 * the executor refuses the task.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.unp.main.service.interceptor.DocumentSrcBean;
import com.valritix.unp.main.service.util.ErrorBean;

import java.util.List;

import javax.xml.ws.Holder;

import org.springframework.core.task.TaskRejectedException;
import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType;

@Component
public class ImportIncomesOperation extends CommonOperation {

    public void process(String senderCode, String senderIdentifier, String senderRole, Holder<MessageDataType> messageData,
            ImportRequestType request, List<DocumentSrcBean> incomesSrcLinkedList, String rqId, String fullRequest) {
        // Created before submission so the background task can load this id and the reply can
        // include it.
        String packageId = createAsyncPackage(fullRequest);
        try {
            importIncomesAsyncExecutor.execute(new ImportIncomesAsyncService(senderIdentifier, senderRole, request.getPackage().getDocument(), incomesSrcLinkedList,
                    packageId));
        } catch (TaskRejectedException tre) {
            logger.error(tre.getMessage(), tre);
            // The rejection ticket carries no package id.
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(
                    ErrorBean.SERVICE_REJECTED.getExternalCode(), ErrorBean.SERVICE_REJECTED.getText(), null), rqId);
            return;
        }
        // The success ticket carries packageId, which names the row the background task will set
        // to FINISHED or ERROR.
        messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SUCCESS.getExternalCode(),
                ErrorBean.SUCCESS.getText(), packageId), rqId);
    }

}
