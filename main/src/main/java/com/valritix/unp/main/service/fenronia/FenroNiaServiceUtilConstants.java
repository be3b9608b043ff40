/*
 * Gathers the names used to build FenroNia transfer messages: static element names with their XML
 * namespaces, plus sender, recipient, service, message-type and timeout settings that Spring
 * injects from properties. The static values can be read anywhere. The injected ones are public
 * instance fields, so they are only populated on the Spring-managed bean, not on an instance made
 * with new.
 */
package com.valritix.unp.main.service.fenronia;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FenroNiaServiceUtilConstants {

    public static final String GIS_GMP_MESSAGE_DATA_REQUEST = "GIS_GMP_MESSAGE_DATA_REQUEST";

    public static final String FENRONIA_TRANSFER_MSG_REQUEST_MESSAGE_ELEMENT = "RequestMessage";
    public static final String FENRONIA_TRANSFER_MSG_REQUEST_MESSAGE_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/Message";

    public static final String FENRONIA_TRANSFER_MSG_SIGNATURE_ELEMENT = "Signature";
    public static final String FENRONIA_TRANSFER_MSG_SIGNATURE_ELEMENT_NS = "http://www.w3.org/2000/09/xmldsig#";

    public static final String FENRONIA_TRANSFER_MSG_DO_ACK_REQ_ELEMENT = "DoAcknowledgmentRequest";
    /**
     * The DoAcknowledgmentRequest, ExportRequest and ChargeCreationRequest elements all share this
     * MessageData namespace, while RequestMessage uses the Message namespace.
     */
    public static final String FENRONIA_TRANSFER_MSG_DO_ACK_REQ_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/MessageData";

    public static final String FENRONIA_TRANSFER_EXPORT_ELEMENT = "ExportRequest";
    public static final String FENRONIA_TRANSFER_EXPORT_NS = "http://roskazna.ru/fenronia/xsd/116/MessageData";

    public static final String FENRONIA_TRANSFER_CHARGE_CREATION_ELEMENT = "ChargeCreationRequest";
    public static final String FENRONIA_TRANSFER_CHARGE_CREATION_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/MessageData";

    @Value("${rnip.main.service.sender.identifier}")
    public String UNP_SENDER_IDENTIFIER;

    @Value("${rnip.fenronia.service.sender.code}")
    public String FENRONIA_SENDER_CODE;

    @Value("${rnip.fenronia.service.sender.name}")
    public String FENRONIA_SENDER_NAME;

    @Value("${rnip.fenronia.service.recipient.code}")
    public String FENRONIA_RECIPIENT_CODE;

    @Value("${rnip.fenronia.service.recipient.name}")
    public String FENRONIA_RECIPIENT_NAME;

    @Value("${rnip.fenronia.service.service.name}")
    public String FENRONIA_SERVICE_NAME;

    @Value("${rnip.fenronia.service.exchange.type}")
    public String FENRONIA_MESSAGE_EXCHANGE_TYPE;

    @Value("${rnip.fenronia.service.type.code}")
    public String FENRONIA_MESSAGE_TYPE_CODE;

    @Value("${rnip.fenronia.service.status}")
    public String FENRONIA_MESSAGE_STATUS;

    @Value("${rnip.xsd.id.prefix}")
    public String UNP_XSD_ID_PREFIX;

    /**
     * Both timeouts are ints, in milliseconds as their property keys state. The property text must
     * parse as an integer, or injection fails when the bean is created.
     */
    @Value("${rnip.fenronia.service.receive.timeout.milliseconds}")
    public int fenroniaServiceReceiveTimeout;

    @Value("${rnip.fenronia.service.connection.timeout.milliseconds}")
    public int fenroniaServiceConnectionTimeout;

}
