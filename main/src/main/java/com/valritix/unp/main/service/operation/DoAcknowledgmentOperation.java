/*
 * Forwards an acknowledgment request, tagged with the sender's identifier, to the remote
 * acknowledgment client and turns the answer into the MessageDataType placed in the caller's
 * holder. If the remote side returns a ticket with a process result, its code and text are
 * translated through UnpMessagesUtil; otherwise any returned data is wrapped in a response
 * message. Transport timeouts, other web-service failures and all remaining exceptions each become
 * a fixed error ticket. Its own init sets the acknowledgment client's timeouts, which the base
 * class init does not.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.unp.main.service.util.ErrorBean;
import com.valritix.unp.main.service.util.UnpMessagesUtil;

import java.net.SocketTimeoutException;

import javax.annotation.PostConstruct;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.valritix.fenronia._2000.acknowledgmentservice.Request;
import org.valritix.fenronia._2000.acknowledgmentservice.Response;
import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.doacknowledgment.DoAcknowledgmentRequestType;
import ru.roskazna.fenronia.xsd._116.doacknowledgment.DoAcknowledgmentResponseType;
import ru.roskazna.fenronia.xsd._116.errinfo.ResultInfo;
import ru.roskazna.fenronia.xsd._116.message.ResponseMessageType;
import ru.roskazna.fenronia.xsd._116.ticket.TicketType;

@Component
public class DoAcknowledgmentOperation extends CommonOperation {

    /**
     * Runs after CommonOperation's init, and gives this client a fresh HTTP policy with only the
     * two configured timeouts.
     */
    @PostConstruct
    private void init() {
        Client ebppAcknowledgmentServiceClientC = ClientProxy.getClient(ebppAcknowledgmentServiceClient);
        HTTPConduit ebppAcknowledgmentServiceHttp = (HTTPConduit) ebppAcknowledgmentServiceClientC.getConduit();
        HTTPClientPolicy ebppAcknowledgmentServiceHttpClientPolicy = new HTTPClientPolicy();
        ebppAcknowledgmentServiceHttpClientPolicy.setReceiveTimeout(ebppAcknowledgmentServiceReceiveTimeout);
        ebppAcknowledgmentServiceHttpClientPolicy.setConnectionTimeout(ebppAcknowledgmentServiceConnectionTimeout);
        ebppAcknowledgmentServiceHttp.setClient(ebppAcknowledgmentServiceHttpClientPolicy);
    }

    public void process(String senderCode, String senderIdentifier
            , Holder<MessageDataType> messageData, DoAcknowledgmentRequestType request, String rqId) {
        try {
            Request doAcknowledgmentRequest = new Request();
            doAcknowledgmentRequest.setSenderId(senderIdentifier);
            doAcknowledgmentRequest.setRequest(request);

            // The synchronous remote call; transport problems surface as WebServiceException, and
            // a null response leads to a NullPointerException on the next line, which falls
            // through to the generic catch.
            Response doAcknowledgmentResponse = ebppAcknowledgmentServiceClient.getQuittanceForAdb(doAcknowledgmentRequest);
            TicketType ebppTicket = doAcknowledgmentResponse.getError();
            DoAcknowledgmentResponseType ebppDoAcknowledgmentResponse = doAcknowledgmentResponse.getData();
            // если ЕБПП вернул квитанцию с результатом обработки, отдаём её код и текст
            if (ebppTicket != null && ebppTicket.getRequestProcessResult() != null) {
                ru.roskazna.fenronia.xsd._116.errinfo.ResultInfo ebppTicketResult = ebppTicket.getRequestProcessResult();

                // A null lookup means no mapping exists for the internal code, so the remote
                // side's own code and description are passed through unchanged; a mapped code
                // replaces both the code and the text.
                ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(ebppTicketResult.getResultCode());
                String responseCode = (responseUnp != null)
                        ? responseUnp.getExternalCode()
                        : ebppTicketResult.getResultCode();
                String responseText = (responseUnp != null)
                        ? responseUnp.getText()
                        : ebppTicketResult.getResultDescription();

                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(responseCode, responseText, null), rqId);
            } else {
                // If there is no ticket result and no data, the holder is left as it was, so the
                // caller sees whatever value it already held; a ticket whose process result is
                // null also ends up here.
                if (ebppDoAcknowledgmentResponse != null) {
                    // The empty response message already carries rqId, which is why the
                    // single-argument createMessageDataType is used here.
                    ru.roskazna.fenronia.xsd._116.message.ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                    responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createDoAcknowledgmentResponse(ebppDoAcknowledgmentResponse));
                    messageData.value = responseUtils.createMessageDataType(responseMessage);
                }
            }
        } catch (WebServiceException ex) {
            logger.error(ex.getMessage(), ex);
            Throwable cause = ex.getCause();
            // Only a timeout that is the direct cause gives the socket-error ticket; any other
            // cause, or none at all, is reported as a connection failure.
            if (cause != null && cause instanceof SocketTimeoutException) {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_ACKNOWLEDGMENT_SOCKET_ERROR.getExternalCode(), ErrorBean.SERVICE_ACKNOWLEDGMENT_SOCKET_ERROR.getText(), null), rqId);
            } else {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_ACKNOWLEDGMENT_CONNECT_EXCEPTION.getExternalCode(), ErrorBean.SERVICE_ACKNOWLEDGMENT_CONNECT_EXCEPTION.getText(), null), rqId);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_ACKNOWLEDGMENT_INNER_ERROR.getExternalCode(), ErrorBean.SERVICE_ACKNOWLEDGMENT_INNER_ERROR.getText(), null), rqId);
        }
    }

}
