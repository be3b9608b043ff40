/*
 * Handles an export-quittances request: the incoming DataRequest is mapped into an InquireMsgRq,
 * given a header with the caller's rqId, date and sender, and sent to the quittances service
 * client, whose reply comes back as a return value. Each returned QuittanceType is mapped into the
 * external response, with isRevoked cleared when kindRequest is QUITTANCE, and the result is
 * wrapped in a response message keyed by rqId. Faults, transport failures and other exceptions
 * each become a ticket written to messageData.value instead.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.transfer.client.ErrorType;
import com.valritix.ebpp.doc.transfer.client.GetQuittancesFault_Exception;
import com.valritix.ebpp.doc.transfer.client.InquireMsgRq;
import com.valritix.ebpp.doc.transfer.client.MsgHdrType;
import com.valritix.ebpp.doc.transfer.client.QuittanceType;
import com.valritix.ebpp.doc.transfer.client.Quittances;
import com.valritix.ebpp.doc.transfer.client.Sender;
import com.valritix.unp.main.service.util.ErrorBean;
import com.valritix.unp.main.service.util.UnpMessagesUtil;

import java.net.SocketTimeoutException;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.exportquittanceresponse.ExportQuittanceResponseType;
import ru.roskazna.fenronia.xsd._116.message.ResponseMessageType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;

/**
 * Spring component with no fields of its own; the mapper, quittances client, response helpers and
 * logger come from CommonOperation.
 */
@Component
public class ExportQuittancesOperation extends CommonOperation {

    /**
     * Процесс обработки запроса на выгрузку квитанций и разквитированных платежей
     */
    public void process(String kindRequest, String senderIdentifier, String senderRole, Holder<MessageDataType> messageData,
                        DataRequest request, String rqId, XMLGregorianCalendar reqDate) {
        try {
            // If the mapped request has no condition, setOriginal throws NullPointerException and
            // the request ends as SERVICE_QUITTANCES_INNER_ERROR.
            InquireMsgRq getQuittancesReq = mapper.map(request,InquireMsgRq.class);
            // Requests original documents from the service.
            getQuittancesReq.getCondition().setOriginal(true);

            MsgHdrType getQuittancesMsgHdr = new MsgHdrType();
            // The header passes rqId, reqDate and the sender pair through unchanged, the same way
            // the payments export does.
            getQuittancesMsgHdr.setRqId(rqId);
            getQuittancesMsgHdr.setMsgDt(reqDate);

            Sender getQuittancesSender = new Sender();
            getQuittancesSender.setSenderId(senderIdentifier);
            getQuittancesSender.setSenderRole(senderRole);

            getQuittancesMsgHdr.setSender(getQuittancesSender);
            getQuittancesReq.setMsgHdr(getQuittancesMsgHdr);

            // A null reply would make the next statement throw NullPointerException, which is
            // reported as an inner error. Faults and transport failures leave through the
            // dedicated catches.
            Quittances quittancesResponse = ebppQuittancesServiceClient.getQuittances(getQuittancesReq);

            // hasMore is read before the emptiness check, so an empty page still reports the
            // service's flag, unlike the payments export.
            boolean isHasMore = quittancesResponse.isHasMore();
            List<QuittanceType> ebppQuittances = quittancesResponse.getQuittance();
            // A null or empty list returns an empty Quittances element and stops here.
            if (CollectionUtils.isEmpty(ebppQuittances)) {
                ExportQuittanceResponseType exportQuittancesResponse = new ExportQuittanceResponseType();
                ExportQuittanceResponseType.Quittances quittances = new ExportQuittanceResponseType.Quittances();
                quittances.setHasMore(isHasMore);
                exportQuittancesResponse.setQuittances(quittances);

                // The wrapping is the same as on the non-empty path below, so callers get a
                // structurally identical reply for an empty page.
                ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createExportQuittanceResponse(exportQuittancesResponse));
                messageData.value = responseUtils.createMessageDataType(responseMessage);

                // The early return keeps the mapping loop from running on a null list.
                return;
            }

            ExportQuittanceResponseType exportQuittancesResponse = new ExportQuittanceResponseType();
            ExportQuittanceResponseType.Quittances quittances = new ExportQuittanceResponseType.Quittances();
            quittances.setHasMore(isHasMore);

            // Entries are added to the list returned by getQuittance with no setter call, relying
            // on it being the live backing list.
            List<ExportQuittanceResponseType.Quittances.Quittance> quittanceInfos = quittances.getQuittance();

            // Example: kindRequest QUITTANCE with two returned quittances gives two entries, both
            // with isRevoked null. A null kindRequest gives the same two entries with isRevoked as
            // mapped.
            for (QuittanceType ebppQuittance : ebppQuittances) {
                // Each item is mapped separately, so a failure on any one aborts the whole reply
                // as an inner error rather than skipping that item.
                ExportQuittanceResponseType.Quittances.Quittance resultQuittance = mapper.map(ebppQuittance, ExportQuittanceResponseType.Quittances.Quittance.class);
                // Only the exact, case-sensitive value "QUITTANCE" strips isRevoked from each
                // item. Any other kindRequest, including null, keeps it.
                if ("QUITTANCE".equals(kindRequest)) {
                    resultQuittance.setIsRevoked(null);
                }
                quittanceInfos.add(resultQuittance);
            }
            exportQuittancesResponse.setQuittances(quittances);

            ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
            responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createExportQuittanceResponse(exportQuittancesResponse));
            // Single-argument createMessageDataType, as on the empty path; only ticket replies
            // pass rqId separately.
            messageData.value = responseUtils.createMessageDataType(responseMessage);

        } catch (GetQuittancesFault_Exception ex) {
            logger.error(ex.getMessage(), ex);

            // An inner fault code is mapped to an external ErrorBean when possible. Otherwise the
            // service's code and text pass through.
            ErrorType responseEbpp = ex.getFaultInfo().getError();
            ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(responseEbpp.getCode());
            // Code and text always come from the same source, so a mapped code is never mixed with
            // the service's raw message.
            String responseCode = (responseUnp != null) ? responseUnp.getExternalCode() : responseEbpp.getCode();
            String responseText = (responseUnp != null) ? responseUnp.getText() : responseEbpp.getErrorMessage();
            // Ticket replies carry a null third argument and are tied to the request through rqId.
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(responseCode,
                    responseText, null), rqId);
        } catch (WebServiceException ex) {
            logger.error(ex.getMessage(), ex);
            // Only the direct cause is checked, so a timeout nested deeper is reported as a
            // connection error.
            Throwable cause = ex.getCause();
            // A timeout cause gets SERVICE_QUITTANCES_SOCKET_ERROR. Any other transport failure
            // gets the connect error.
            if (cause != null && (cause instanceof SocketTimeoutException)) {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_QUITTANCES_SOCKET_ERROR.getExternalCode(),
                        ErrorBean.SERVICE_QUITTANCES_SOCKET_ERROR.getText(), null), rqId);
            } else {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_QUITTANCES_CONNECT_EXCEPTION.getExternalCode(),
                        ErrorBean.SERVICE_QUITTANCES_CONNECT_EXCEPTION.getText(), null), rqId);
            }
        } catch (Exception ex) {
            // Mapping or other unexpected failures become SERVICE_QUITTANCES_INNER_ERROR.
            logger.error(ex.getMessage(), ex);
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_QUITTANCES_INNER_ERROR.getExternalCode(),
                    ErrorBean.SERVICE_QUITTANCES_INNER_ERROR.getText(), null), rqId);
        }
    }
}
