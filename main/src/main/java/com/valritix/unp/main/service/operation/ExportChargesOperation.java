/*
 * Fetches charges from the remote bill service and returns them in one of two forms. The
 * DataRequest is mapped by Dozer into an inquiry, marked to request originals and, in identifier
 * mode, duplicates, then sent with a header carrying rqId, the request date and the sender. In
 * identifier mode the charges' UINs and the hasMore flag are returned and the holder is left
 * untouched; otherwise each charge is mapped into an export-charges response placed in the holder.
 * Service faults, transport failures and other exceptions each put an error ticket in the holder
 * and return an empty bean.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.transfer.client.Bills;
import com.valritix.ebpp.doc.transfer.client.ErrorType;
import com.valritix.ebpp.doc.transfer.client.GetBillsFault_Exception;
import com.valritix.ebpp.doc.transfer.client.InquireMsgRq;
import com.valritix.ebpp.doc.transfer.client.MsgHdrType;
import com.valritix.ebpp.doc.transfer.client.OriginalChargeDocType;
import com.valritix.ebpp.doc.transfer.client.OriginalDocs;
import com.valritix.ebpp.doc.transfer.client.Sender;
import com.valritix.unp.main.service.dto.ChargesWithHasMoreBean;
import com.valritix.unp.main.service.util.ErrorBean;
import com.valritix.unp.main.service.util.UnpMessagesUtil;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.message.ResponseMessageType;
import ru.roskazna.fenronia.xsd._116.pgu_chargesresponse.ExportChargesResponseType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;

@Component
public class ExportChargesOperation extends CommonOperation {

    /**
     * Отправляем запрос на получение начислений в ЕБПП
     */
    public ChargesWithHasMoreBean process(String senderIdentifier, String senderRole
            , Holder<MessageDataType> messageData, DataRequest request, String rqId, XMLGregorianCalendar reqDate, boolean sendToGisByIdentifiers, String changedKind) {

        try {
            // Out-parameters that getBills fills; only the original documents are read afterwards.
            Holder<Bills> billsHolder = new Holder<Bills>();
            Holder<OriginalDocs> originalDocsHolder = new Holder<OriginalDocs>();

            // The mapped request must have a condition object, since the following lines
            // dereference it; if it is null, the NullPointerException becomes an inner-error
            // ticket.
            InquireMsgRq getBillReq = mapper.map(request, InquireMsgRq.class);

            // A null changedKind keeps whatever object kind Dozer mapped from the request.
            if(changedKind != null) {
                getBillReq.getCondition().setRecquestedObject(changedKind);
            }

            // Берем оригиналы всегда
            getBillReq.getCondition().setOriginal(true);

            if (sendToGisByIdentifiers) {
                // устанавить признак, что вызываем по списку идентификаторов
                getBillReq.getCondition().setIsDuplicate(true);
            }

            // The header carries the caller's rqId and request date, so the remote side sees the
            // same identifiers as the incoming message.
            MsgHdrType getBillMsgHdr = new MsgHdrType();
            getBillMsgHdr.setRqId(rqId);
            getBillMsgHdr.setMsgDt(reqDate);
            com.valritix.ebpp.doc.transfer.client.Sender getBillSender = new com.valritix.ebpp.doc.transfer.client.Sender();
            getBillSender.setSenderId(senderIdentifier);
            getBillSender.setSenderRole(senderRole);
            getBillMsgHdr.setSender(getBillSender);

            getBillReq.setMsgHdr(getBillMsgHdr);
            ebppBillServiceClient.getBills(getBillReq, billsHolder, originalDocsHolder);

            // An absent or empty result writes an empty charges response with hasMore false, even
            // in identifier mode, and returns an empty bean, so in this case the caller gets
            // output both in the holder and in the return value.
            if (originalDocsHolder.value == null || CollectionUtils.isEmpty(originalDocsHolder.value.getOriginalChargeDoc())) {
                ExportChargesResponseType exportChargesResponse = new ExportChargesResponseType();
                ExportChargesResponseType.Charges charges = new ExportChargesResponseType.Charges();
                charges.setHasMore(false);
                exportChargesResponse.setCharges(charges);

                ru.roskazna.fenronia.xsd._116.message.ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createExportChargesResponse(exportChargesResponse));

                messageData.value = responseUtils.createMessageDataType(responseMessage);
                return new ChargesWithHasMoreBean();
            }

            List<OriginalChargeDocType> originalDocs = originalDocsHolder.value.getOriginalChargeDoc();
            // hasMore is passed through from the service, so the caller can decide whether to ask
            // for another page.
            boolean isHasMore = originalDocsHolder.value.isHasMore();

            // In identifier mode the holder is not touched; for example, three returned documents
            // give a bean with their three UINs, in service order, and the service's hasMore flag.
            if (sendToGisByIdentifiers) {
                // преобразуем результат вызова в список UIN
                ChargesWithHasMoreBean chargesWithHasMoreBean = new ChargesWithHasMoreBean();
                List<String> uins = new ArrayList<String>();
                chargesWithHasMoreBean.setUins(uins);
                chargesWithHasMoreBean.setHasMore( isHasMore );

                for (OriginalChargeDocType origDoc : originalDocs) {
                    uins.add( origDoc.getUin() );
                }
                return chargesWithHasMoreBean;
            } else {

                ExportChargesResponseType exportChargesResponse = new ExportChargesResponseType();
                ExportChargesResponseType.Charges charges = new ExportChargesResponseType.Charges();
                charges.setHasMore(isHasMore);

                // The JAXB list is live, so adding mapped entries to it fills the charges directly
                // without a setter.
                List<ExportChargesResponseType.Charges.ChargeInfo> chargeInfos = charges.getChargeInfo();
                for (OriginalChargeDocType origDoc : originalDocs) {
                    chargeInfos.add(mapper.map(origDoc, ExportChargesResponseType.Charges.ChargeInfo.class));
                }
                exportChargesResponse.setCharges(charges);

                ru.roskazna.fenronia.xsd._116.message.ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createExportChargesResponse(exportChargesResponse));

                messageData.value = responseUtils.createMessageDataType(responseMessage);
            }
        } catch (GetBillsFault_Exception ex) {
            logger.error(ex.getMessage(), ex);
            ErrorType responseEbpp = ex.getFaultInfo().getError();

            ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(responseEbpp.getCode());
            String responseCode = (responseUnp != null)
                    ? responseUnp.getExternalCode()
                    : responseEbpp.getCode();
            String responseText = (responseUnp != null)
                    ? responseUnp.getText()
                    : responseEbpp.getErrorMessage();

            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(responseCode, responseText, null), rqId);
        } catch (WebServiceException ex) {
            logger.error(ex.getMessage(), ex);
            Throwable cause = ex.getCause();
            // A timeout that is the direct cause gives the socket-error ticket; any other
            // web-service failure is reported as a connection error.
            if (cause != null && cause instanceof SocketTimeoutException) {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_BILL_SOCKET_ERROR.getExternalCode(), ErrorBean.SERVICE_BILL_SOCKET_ERROR.getText(), null), rqId);
            } else {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_BILL_CONNECT_EXCEPTION.getExternalCode(), ErrorBean.SERVICE_BILL_CONNECT_EXCEPTION.getText(), null), rqId);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_BILL_INNER_ERROR.getExternalCode(), ErrorBean.SERVICE_BILL_INNER_ERROR.getText(), null), rqId);
        }

        // Reached after a normal export and after every failure, so the return value alone does
        // not show success; the caller must look at the holder.
        return new ChargesWithHasMoreBean();
    }

}
