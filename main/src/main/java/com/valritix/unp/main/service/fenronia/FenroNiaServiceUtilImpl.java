package com.valritix.unp.main.service.fenronia;

import com.valritix.unp.common.util.DateUtils;
import com.valritix.unp.main.service.db.bean.SenderBean;
import com.valritix.unp.main.service.operation.ResponseUtils;
import com.valritix.unp.main.service.util.ErrorBean;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Holder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.gosuslugi.smev.rev120315.MessageType;
import ru.gosuslugi.smev.rev120315.OrgExternalType;
import ru.gosuslugi.smev.rev120315.StatusType;
import ru.gosuslugi.smev.rev120315.TypeCodeType;
import ru.roskazna.fenronia._02000000.smevgisgmpservice.SmevFENRONIAService;

/**
 * Forwards a provider's request to the FENRONIA service (the client fenroNiaServiceClient, at
 * rnip.fenronia.service.url): the request's MessageData goes out under the program's own SMEV header, its
 * RequestMessage carrying the provider's FENRONIA sender identifier and role and, since the provider's signatures
 * do not cover the changed request, without the ds:Signature of RequestMessage, DoAcknowledgmentRequest,
 * ExportRequest and ChargeCreationRequest. The service's MessageData, or an error ticket, is put into messageData.
 */
@Component
public class FenroNiaServiceUtilImpl implements FenroNiaServiceUtil {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
    private FenroNiaServiceUtilConstants constants;

    @Autowired
    private JAXBUtilFenronia jaxbUtilFenronia;

    @Autowired
    private ResponseUtils responseUtils;

    @Autowired
    @Qualifier("fenroNiaServiceClient")
    private SmevFENRONIAService fenroNiaServiceClient;

    @PostConstruct
    private void init() {
        HTTPConduit conduit = (HTTPConduit) ClientProxy.getClient(fenroNiaServiceClient).getConduit();
        HTTPClientPolicy policy = new HTTPClientPolicy();
        policy.setReceiveTimeout(constants.fenroniaServiceReceiveTimeout);
        policy.setConnectionTimeout(constants.fenroniaServiceConnectionTimeout);
        conduit.setClient(policy);
    }

    /**
     * The arguments in the order all callers pass them: the MessageData node of the request, the provider's FENRONIA
     * sender identifier and role, the holder of the answer, the request id, the operation
     * ({@link FenroNiaServiceUtil.Operations} name), the provider and its ebppId.
     */
    @Override
    public void sendHttpMessage(Node msg, String senderIdentifier, String senderRole,
                                Holder<MessageDataType> messageData, String rqId, String operation,
                                SenderBean sender, String ebppId) {
        try {
            // a copy: the node belongs to the incoming message
            Document request = parse(nodeToString(msg));
            Element requestMessage = (Element) request.getElementsByTagNameNS(
                    FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_MSG_REQUEST_MESSAGE_ELEMENT_NS,
                    FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_MSG_REQUEST_MESSAGE_ELEMENT).item(0);
            // (the identifier path of ExportOperation forwards without checking that the provider has them)
            if (StringUtils.isNotBlank(senderIdentifier)) {
                requestMessage.setAttribute("senderIdentifier", senderIdentifier);
            }
            if (StringUtils.isNotBlank(senderRole)) {
                requestMessage.setAttribute("senderRole", senderRole);
            } else {
                requestMessage.removeAttribute("senderRole");
            }
            removeSignature(requestMessage);
            removeSignature(request.getElementsByTagNameNS(FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_MSG_DO_ACK_REQ_ELEMENT_NS,
                    FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_MSG_DO_ACK_REQ_ELEMENT).item(0));
            removeSignature(request.getElementsByTagNameNS(FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_EXPORT_NS,
                    FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_EXPORT_ELEMENT).item(0));
            removeSignature(request.getElementsByTagNameNS(FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_CHARGE_CREATION_ELEMENT_NS,
                    FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_CHARGE_CREATION_ELEMENT).item(0));

            MessageDataType requestData;
            // the util's unmarshaller is shared
            synchronized (jaxbUtilFenronia) {
                requestData = jaxbUtilFenronia.stringToJaxbObject(nodeToString(request), MessageDataType.class);
            }
            Holder<MessageDataType> data = new Holder<>(requestData);
            logger.info("{} '{}' of provider '{}' goes to the FENRONIA service", operation, rqId, ebppId);
            fenroNiaServiceClient.fenroniaTransferMsg(new Holder<>(createMessageType()), data);
            messageData.value = data.value;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // timeouts and connection refused have their own tickets (the context's clients use the URLConnection
            // transport, whose timeout is a SocketTimeoutException)
            ErrorBean error = ExceptionUtils.indexOfType(ex, SocketTimeoutException.class) >= 0
                    ? ErrorBean.FENRONIA_SERVICE_SOCKET_ERROR
                    : ExceptionUtils.indexOfType(ex, ConnectException.class) >= 0
                    ? ErrorBean.FENRONIA_SERVICE_CONNECT_EXCEPTION
                    : ErrorBean.FENRONIA_SERVICE_INNER_ERROR;
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(error.getExternalCode(), error.getText(), null), rqId);
        }
    }

    /** The program's own SMEV header towards the FENRONIA service. */
    private MessageType createMessageType() {
        MessageType message = new MessageType();
        OrgExternalType sender = new OrgExternalType();
        sender.setCode(constants.FENRONIA_SENDER_CODE);
        sender.setName(constants.FENRONIA_SENDER_NAME);
        message.setSender(sender);
        OrgExternalType recipient = new OrgExternalType();
        recipient.setCode(constants.FENRONIA_RECIPIENT_CODE);
        recipient.setName(constants.FENRONIA_RECIPIENT_NAME);
        message.setRecipient(recipient);
        message.setServiceName(constants.FENRONIA_SERVICE_NAME);
        message.setTypeCode(TypeCodeType.valueOf(constants.FENRONIA_MESSAGE_TYPE_CODE));
        message.setStatus(StatusType.valueOf(constants.FENRONIA_MESSAGE_STATUS));
        message.setDate(DateUtils.toXMLCalendar(new Date()));
        message.setExchangeType(constants.FENRONIA_MESSAGE_EXCHANGE_TYPE);
        return message;
    }

    /** Removes the ds:Signature children of the element (none when it is null). */
    private static void removeSignature(Node element) {
        Node child = element == null ? null : element.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_MSG_SIGNATURE_ELEMENT.equals(child.getLocalName())
                    && FenroNiaServiceUtilConstants.FENRONIA_TRANSFER_MSG_SIGNATURE_ELEMENT_NS.equals(child.getNamespaceURI())) {
                element.removeChild(child);
            }
            child = next;
        }
    }

    private static String nodeToString(Node node) throws Exception {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
