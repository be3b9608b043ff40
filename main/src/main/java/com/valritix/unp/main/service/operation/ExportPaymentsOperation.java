/*
 * Handles an export-payments request: the incoming DataRequest is mapped into an InquireMsgRq,
 * given a header built from the caller's rqId, date and sender, and sent to the payment service
 * client. Documents returned through the originalDocs out-holder are mapped one by one into an
 * ExportPaymentsResponseType, which is then wrapped in a response message keyed by rqId. Service
 * faults, transport failures and any other exception each become a ticket instead, so the caller
 * reads the outcome from messageData.value.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.transfer.client.ErrorType;
import com.valritix.ebpp.doc.transfer.client.GetPaymentsFault_Exception;
import com.valritix.ebpp.doc.transfer.client.InquireMsgRq;
import com.valritix.ebpp.doc.transfer.client.MsgHdrType;
import com.valritix.ebpp.doc.transfer.client.OriginalDocType;
import com.valritix.ebpp.doc.transfer.client.OriginalDocs;
import com.valritix.ebpp.doc.transfer.client.Payments;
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
import ru.roskazna.fenronia.xsd._116.exportpaymentsresponse.ExportPaymentsResponseType;
import ru.roskazna.fenronia.xsd._116.message.ResponseMessageType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;

/**
 * Spring component; mapper, the service client, responseUtils, objectFactoryMessageDataResponse
 * and logger are not declared here and come from CommonOperation.
 */
@Component
public class ExportPaymentsOperation extends CommonOperation {

    /**
     * Delegates to the payment service client and writes either the response or an error ticket
     * into messageData.value. No exception leaves this method.
     */
    public void process(String senderIdentifier, String senderRole,
                        Holder<MessageDataType> messageData,
                        DataRequest request, String rqId, XMLGregorianCalendar reqDate) {

        try {
            // Both holders start with a null value and act as JAX-WS out-parameters that
            // getPayments fills.
            Holder<Payments> paymentsHolder = new Holder<>();
            Holder<OriginalDocs> originalDocsHolder = new Holder<>();

            // The mapper builds a fresh request from DataRequest. If it leaves the condition null,
            // the next statement throws NullPointerException, which the generic catch turns into
            // an inner error.
            InquireMsgRq getPaymentsReq = mapper.map(request, InquireMsgRq.class);

            // Requests original documents. The response is built only from originalDocsHolder, and
            // paymentsHolder is never read.
            getPaymentsReq.getCondition().setOriginal(true);

            // The header carries the caller's rqId, request date and sender identity unchanged.
            MsgHdrType getPaymentsMsgHdr = new MsgHdrType();
            getPaymentsMsgHdr.setRqId(rqId);
            getPaymentsMsgHdr.setMsgDt(reqDate);

            Sender getPaymentsSender = new Sender();
            getPaymentsSender.setSenderId(senderIdentifier);
            getPaymentsSender.setSenderRole(senderRole);

            getPaymentsMsgHdr.setSender(getPaymentsSender);
            getPaymentsReq.setMsgHdr(getPaymentsMsgHdr);

            // Blocking call to the payment service. A service fault surfaces as
            // GetPaymentsFault_Exception and a transport problem as WebServiceException, and each
            // has its own catch below.
            ebppPaymentServiceClient.getPayments(getPaymentsReq, paymentsHolder, originalDocsHolder);


            // A null holder or an empty document list yields an empty Payments with hasMore forced
            // to false, whatever the service reported.
            if (originalDocsHolder.value != null && !CollectionUtils.isEmpty(originalDocsHolder.value.getOriginalPaymentDoc())) {
                List<OriginalDocType> originalDocs = originalDocsHolder.value.getOriginalPaymentDoc();
                // hasMore is copied from the service only on this branch, so a caller paging
                // through results sees the service's own flag only while documents come back.
                boolean isHasMore = originalDocsHolder.value.isHasMore();

                ExportPaymentsResponseType exportPaymentsResponse = new ExportPaymentsResponseType();
                ExportPaymentsResponseType.Payments payments = new ExportPaymentsResponseType.Payments();
                payments.setHasMore(isHasMore);

                // Items are appended to the list returned by getPaymentInfo and never set back,
                // which relies on the getter exposing the live backing list, as JAXB-generated
                // getters do.
                List<ExportPaymentsResponseType.Payments.PaymentInfo> paymentInfos = payments.getPaymentInfo();

                // One PaymentInfo is produced per document, in the service's order: three
                // documents with hasMore true give three PaymentInfo entries and hasMore true.
                for (OriginalDocType origDoc : originalDocs){
                    paymentInfos.add(mapper.map(origDoc, ExportPaymentsResponseType.Payments.PaymentInfo.class));
                }

                exportPaymentsResponse.setPayments(payments);

                // The success message starts from an empty response message for rqId. Unlike the
                // ticket paths, createMessageDataType is not given rqId separately here.
                ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createExportPaymentsResponse(exportPaymentsResponse));
                messageData.value = responseUtils.createMessageDataType(responseMessage);
            } else {
                ExportPaymentsResponseType exportPaymentsResponse = new ExportPaymentsResponseType();
                ExportPaymentsResponseType.Payments payments = new ExportPaymentsResponseType.Payments();
                // The Payments element is still set, so the response carries an empty list rather
                // than no Payments element at all.
                payments.setHasMore(false);
                exportPaymentsResponse.setPayments(payments);

                ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createExportPaymentsResponse(exportPaymentsResponse));
                messageData.value = responseUtils.createMessageDataType(responseMessage);
            }
        } catch (GetPaymentsFault_Exception ex) {
            logger.error(ex.getMessage(), ex);

            // A service fault's inner code is mapped to an external ErrorBean. When no mapping
            // exists, the service's own code and message are forwarded unchanged.
            ErrorType responseEbpp = ex.getFaultInfo().getGetPaymentsFault();
            ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(responseEbpp.getCode());
            // Code and text are chosen together from the same source, so a mapped code is never
            // paired with the service's raw message.
            String responseCode = (responseUnp != null) ? responseUnp.getExternalCode() : responseEbpp.getCode();
            String responseText = (responseUnp != null) ? responseUnp.getText() : responseEbpp.getErrorMessage();
            // The third createTicket argument is null in every ticket built here, and rqId ties
            // the ticket to the request.
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(responseCode,
                    responseText, null), rqId);
        } catch (WebServiceException ex) {
            logger.error(ex.getMessage(), ex);
            // Only the immediate cause is inspected, so a timeout wrapped one level deeper falls
            // into the connection-error branch.
            Throwable cause = ex.getCause();
            // A read timeout gets its own ticket. Every other transport failure is reported as a
            // connection error.
            if (cause != null && (cause instanceof SocketTimeoutException)) {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_PAYMENT_SOCKET_ERROR.getExternalCode(),
                        ErrorBean.SERVICE_PAYMENT_SOCKET_ERROR.getText(), null), rqId);
            } else {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_PAYMENT_CONNECT_EXCEPTION.getExternalCode(),
                        ErrorBean.SERVICE_PAYMENT_CONNECT_EXCEPTION.getText(), null), rqId);
            }
        }
        catch (Exception ex) {
            // Anything else, including mapping failures, becomes SERVICE_PAYMENT_INNER_ERROR.
            logger.error(ex.getMessage(), ex);
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_PAYMENT_INNER_ERROR.getExternalCode(),
                    ErrorBean.SERVICE_PAYMENT_INNER_ERROR.getText(), null), rqId);
        }

    }
}
