/*
 * Checks an incoming SOAP request during CXF's unmarshal phase and leaves serialized parts of it
 * in the message for later handlers. For the FENRONIATransferMsg SOAP action it reads the sender
 * code and name and the RequestMessage Id. It then verifies the SMEV signature over the whole
 * envelope and branches on the local name of RequestMessage's first child. Element signatures are
 * verified only when the inherited IS_CHECK_SIGNATURE flag is set. For import requests each Charge
 * and FinalPayment is copied into a DocumentSrcBean, with a XAdES-T form requested from the crypto
 * service when the element has no time stamp. Each failure inside handleMessage becomes an error
 * response through createErrorResponse, with the ErrorBean code chosen by the exception type.
 */
package com.valritix.unp.main.service.interceptor;

import com.valritix.unp.main.service.exception.SigntureElementCheckException;
import com.valritix.unp.main.service.exception.SmevHeaderCheckException;
import com.valritix.unp.main.service.exception.ValidationException;
import com.valritix.unp.main.service.interceptor.common.BaseInterceptor;
import com.valritix.unp.main.service.util.ErrorBean;

import java.util.LinkedList;
import java.util.List;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.SoapActionInInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.dravevel.cryptoservice._1.SignXmlTagRequest;

/**
 * <p>
 * Интерсептор для проверки входящих запросов.
 * Тут происходит проверка подписи СМЭВ и, если это требуется -
 * подписей запроса и полезной нагрузки.
 * </p>
 * <p>
 * Исходники конверта и проверенных элементов кладутся в сообщение для дальнейшей обработки
 * </p>
 */
public class SecurityInInterceptor extends BaseInterceptor {

    /**
     * <p>
     * Путь к элементам UnifoTransfermsg
     * </p>
     */
    private static final String UNIFO_TRANSFER_MSG_MESSAGE_SENDER_ELEMENT = "Sender";
    /**
     * Local names looked up under the first Sender element, in the same SMEV namespace as Message;
     * their text becomes senderCode and senderName.
     */
    private static final String UNIFO_TRANSFER_MSG_MESSAGE_SENDER_CODE_ELEMENT = "Code";
    private static final String UNIFO_TRANSFER_MSG_MESSAGE_SENDER_NAME_ELEMENT = "Name";
    /**
     * These are compared with the local name of RequestMessage's first child to choose a branch in
     * handleMessage; the child's namespace plays no part in the choice.
     */
    private static final String IMPORT_REQUEST_ELEMENT = "ImportRequest";
    private static final String PACKAGE_STATUS_REQUEST_ELEMENT = "PackageStatusRequest";
    private static final String IMPORT_CERTIFICATE_REQUEST_ELEMENT="ImportCertificateRequest";
    private static final String EXPORT_REQUEST_ELEMENT = "ExportRequest";
    private static final String DO_ACKNOWLEDGEMENT_REQUEST_ELEMENT = "DoAcknowledgmentRequest";
    private static final String CHARGE_CREATION_REQUEST_ELEMENT = "ChargeCreationRequest";
    private static final String IMPORT_REQUEST_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/MessageData";

    //импорт справочной информации
    private static final String IMPORT_CATALOG_REQUEST_ELEMENT = "ImportCatalogRequest";
    /**
     * Only a first child of ImportCatalogRequest with one of these two local names has its own
     * signature checked; any other first child passes unchecked.
     */
    private static final String IMPORT_CATALOG_REQUEST_CHILD_CHANGES = "Changes";
    private static final String IMPORT_CATALOG_REQUEST_CHILD_SERVICE_CATALOG = "ServiceCatalog";

    private static final String IMPORT_CATALOG_REQUEST_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/MessageData";

    /**
     * Charge and FinalPayment elements in these namespaces are searched for under the
     * FENRONIATransferMsg node (baseNode), not under the ImportRequest element.
     */
    private static final String UNIFO_TRANSFER_MSG_CHARGE_DATA_ELEMENT = "Charge";

    private static final String UNIFO_TRANSFER_MSG_CHARGE_DATA_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/Charge";
    private static final String FINAL_PAYMENT_ELEMENT = "FinalPayment";
    private static final String FINAL_PAYMENT_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/PaymentInfo";

    /** пространство имён подписи (xmldsig) */
    private static final String REQ_MESSAGE_SIGNATURE_ELEMENT = "Signature";
    /**
     * A Signature child in this namespace marks a signed element. Without one, RequestMessage, the
     * catalog child and the Export, DoAcknowledgment and ChargeCreation elements pass with no
     * check.
     */
    private static final String REQ_MESSAGE_SIGNATURE_ELEMENT_NS = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Exactly one QualifyingProperties element, without a single SignatureTimeStamp, is the only
     * case in which an element is sent to the crypto service for conversion to XAdES-T.
     */
    private static final String REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT = "QualifyingProperties";
    private static final String REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT_NS = "http://uri.etsi.org/01903/v1.1.1#";

    /**
     * Exactly one SignatureTimeStamp means the element's own bytes already serve as its XAdES-T
     * source, and no crypto call is made.
     */
    private static final String REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT = "SignatureTimeStamp";
    private static final String REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT_NS = "http://uri.etsi.org/01903/v1.1.1#";

    /**
     * <p>
     * Source SOAP оболочки запроса
     * </p>
     */
    public static final String ENVELOPE_SRC = "ENVELOPE_SRC";

    /**
     * <p>
     * Source данных запроса
     * </p>
     */
    public static final String MESSAGE_DATA_SRC = "MESSAGE_DATA_SRC";

    /**
     * <p>
     * Контейнер для хранения источников начислений и их подписей
     * </p>
     */
    public static final String CHARGES_SRC = "CHARGES_SRC";

    /**
     * <p>
     * для хранения источников платежей и их подписей
     * </p>
     */
    public static final String PAYMENTS_SRC = "PAYMENTS_SRC";

    /**
     * <p>
     * Для хранения подписанного источника справочной информации
     * </p>
     */
    public static final String IMPORT_CATALOG_SRC = "IMPORT_CATALOG_SRC";

    /**
     * <p>
     * Конструктор, устанавливающий фазу обработки сообщений 'unmarshal'
     * </p>
     */
    public SecurityInInterceptor() {
        // Registers for CXF's UNMARSHAL phase; handleMessage works on the SOAPMessage content and
        // skips everything when none is present.
        super(Phase.UNMARSHAL);

    }

    /** {@inheritDoc} */
    @Override
    public void handleMessage(SoapMessage message) throws Fault {

        // These are declared outside the try so that every catch can pass them to
        // createErrorResponse. Each stays null until parsed, so an earlier failure produces an
        // error response without it.
        String senderCode = null;
        String senderName = null;
        String requestId = null;

        try {

            // The SOAP action alone decides whether the request is parsed. Any other value,
            // including none, leads straight to a SOAP_ACTION_WRONG error response with all three
            // identifiers null.
            String operationName = SoapActionInInterceptor.getSoapAction(message);

            logger.debug("Operation name is {}", operationName);

            SOAPMessage soapMessage = message.getContent(SOAPMessage.class);
            Node baseNode;

            // With no SOAPMessage the method returns having checked and stored nothing. Otherwise
            // the envelope is serialized to UTF-8 and stored as Base64 under ENVELOPE_SRC before
            // the SOAP action is checked. Even a rejected request therefore carries it, and the
            // same bytes are later used for the SMEV check.
            if (soapMessage != null) {

                // *** парсим сообщение и проверяем подпись СМЭВ ***
                // получаем binary xml envelope'а сообщения для работы с подписью
                byte[] envelopeBytes = StringUtils.getBytesUtf8(nodeToString(soapMessage.getSOAPPart().getEnvelope()));
                // кладём envelopeBytes в сообщение в виде base64 строки
                message.put(ENVELOPE_SRC, Base64.encodeBase64String(envelopeBytes));

                // получаем soap body
                SOAPBody soapBody = soapMessage.getSOAPBody();

                // ****************************************** FENRONIATransferMsg  *******************************************

                if("http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/FENRONIATransferMsg".equals(operationName)){

                    // получаем FENRONIATransferMsg
                    baseNode = validateNodeFirstChildRequired(
                                                                "FENRONIATransferMsg",
                                                                "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/",
                                                                soapBody);

                    // получаем Message
                    Node messageNode = validateNodeRequired("Message",
                                                            "http://smev.gosuslugi.ru/rev120315",
                                                            baseNode);

                    // получаем Sender
                    Node messageSender = getNodeListByNameNS(SecurityInInterceptor.UNIFO_TRANSFER_MSG_MESSAGE_SENDER_ELEMENT,
                                                             "http://smev.gosuslugi.ru/rev120315",
                                                             messageNode).item(0);

                    // The code and name come from the first Sender under Message. They are read
                    // before any signature check, so every error raised later in the try carries
                    // the sender.
                    Node senderCodeNode = getNodeListByNameNS(SecurityInInterceptor.UNIFO_TRANSFER_MSG_MESSAGE_SENDER_CODE_ELEMENT,
                                                              "http://smev.gosuslugi.ru/rev120315",
                                                              messageSender).item(0);

                    senderCode = senderCodeNode.getTextContent();

                    Node senderNameNode = getNodeListByNameNS(SecurityInInterceptor.UNIFO_TRANSFER_MSG_MESSAGE_SENDER_NAME_ELEMENT,
                                                              "http://smev.gosuslugi.ru/rev120315",
                                                              messageSender).item(0);

                    senderName = senderNameNode.getTextContent();

                    // получаем MessageData
                    Node messageDataNode = validateNodeRequired("MessageData",
                                                                "http://smev.gosuslugi.ru/rev120315",
                                                                baseNode);

                    // получаем RequestMessage
                    Node requestMessageNode = getNodeListByNameNS("RequestMessage",
                                                                  "http://roskazna.ru/fenronia/xsd/116/Message",
                                                                  messageDataNode).item(0);

                    // requestId comes from the Id attribute of the first RequestMessage under
                    // MessageData, so error responses after this point carry it too.
                    NamedNodeMap requestMessageAttributes = requestMessageNode.getAttributes();
                     // получаем Id атрибут
                     Node requestIdNode = requestMessageAttributes.getNamedItem("Id");
                     requestId = requestIdNode.getTextContent();


                    // проверяем подпись Message контейнера SMEV (если SMEV подпись неверна - прекращаем обработку)
                    if (!checkSmevHeaderSignature(envelopeBytes)) {
                        // The SMEV check runs over the envelope bytes serialized earlier, whatever
                        // IS_CHECK_SIGNATURE says. Its failure skips every branch below and is
                        // answered with INVALID_CHECK_SMEV_SIGN.
                        logger.error("Invalid Smev Header Signature.");
                        throw new SmevHeaderCheckException("Invalid Smev Header Signature.");
                    }

                    // был выставлен параметр проверяющий, проверять ли ещё подпись ЭП PSP
                    if (IS_CHECK_SIGNATURE) {

                        // проверяем подпись компетентного органа (если она есть)
                        Node reqMessageSignature = getNodeOnlyChildrenByNameNS(REQ_MESSAGE_SIGNATURE_ELEMENT,
                                                                                REQ_MESSAGE_SIGNATURE_ELEMENT_NS,
                                                                               requestMessageNode);

                        // RequestMessage is verified only when it carries its own Signature
                        // element; an unsigned RequestMessage passes even with IS_CHECK_SIGNATURE
                        // set.
                        if (reqMessageSignature != null) {

                            // проверяем элемент на вшивость
                            if (!checkNodeSignature(requestMessageNode)) {
                                logger.error("Invalid RequestMessage Signature.");
                                throw new SigntureElementCheckException("Invalid RequestMessage Signature.");
                            }

                        }
                    }

                    // получаем тег с операцией
                    Node operRootNode = getFirstChildNode(requestMessageNode);

                    // получаем имя Node в котором содержится запрос
                    String operName = operRootNode.getLocalName();

                    // ImportRequest collects charges and payments, and ImportCatalogRequest stores
                    // the request itself. The other known operations store only the MessageData
                    // node. A name that matches no branch sets no property and creates no error
                    // response.
                    if (IMPORT_REQUEST_ELEMENT.equals(operName)) {

                        // для ImportRequest лезем глубже
                        NodeList charges = getNodeListByNameNS(UNIFO_TRANSFER_MSG_CHARGE_DATA_ELEMENT,
                                                               UNIFO_TRANSFER_MSG_CHARGE_DATA_ELEMENT_NS,
                                                               baseNode);

                        NodeList payments = getNodeListByNameNS(FINAL_PAYMENT_ELEMENT,
                                                                FINAL_PAYMENT_ELEMENT_NS,
                                                                baseNode);

                        // A request holding both Charge and FinalPayment elements gets an
                        // IMPORT_BOTH_WRONG error response. Execution is not stopped here, and
                        // both lists below are still built and stored.
                        if((charges != null) && (charges.getLength() > 0)
                            && (payments != null) && (payments.getLength() > 0)){

                            createErrorResponse(message, ErrorBean.IMPORT_BOTH_WRONG, senderCode, senderName, requestId);
                        }


                        // обрабатываем начисления
                        if ((charges != null) && (charges.getLength() > 0)) {

                            // One DocumentSrcBean per Charge, in list order. src holds the
                            // element's UTF-8 text, and srcT holds its XAdES-T form when one is
                            // obtained.
                            List<DocumentSrcBean> chargesSrcLinkedList = new LinkedList<DocumentSrcBean>();

                            for (int i = 0; i < charges.getLength(); i++) {

                                Node chargeNode = charges.item(i);

                                // src is filled before the signature check, from the text
                                // nodeToString gives for the element.
                                DocumentSrcBean documentSrcBean = new DocumentSrcBean();
                                // кладем сюда binary source данных начисления
                                documentSrcBean.setSrc(nodeToString(chargeNode).getBytes("UTF-8"));

                                // проверяем подпись элемента Charge
                                if (IS_CHECK_SIGNATURE) {

                                    // With IS_CHECK_SIGNATURE set, every Charge is verified, and
                                    // unlike RequestMessage no test for a Signature child comes
                                    // first. One failing Charge ends the request with
                                    // INVALID_EP_SP, and CHARGES_SRC is never stored.
                                    if (!checkNodeSignature(chargeNode)) {
                                        logger.error("Invalid Charge Signature.");
                                        throw new SigntureElementCheckException("Invalid Charge Signature.");
                                    }
                                }

                                // ищем в nodeData элемент SignatureTimeStamp
                                NodeList reqChargeSignatureXadesT = getNodeListByNameNS(REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT,
                                        REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT_NS,
                                        chargeNode);

                                // With exactly one time stamp, srcT is set from src. Zero or
                                // several time stamps fall to the conversion branch, which acts
                                // only on exactly one QualifyingProperties; otherwise srcT is not
                                // set here.
                                if ((reqChargeSignatureXadesT != null)
                                        && (reqChargeSignatureXadesT.getLength() == 1)) {

                                    // сигнатура уже содержит TimeStamp
                                    documentSrcBean.setSrcT(documentSrcBean.getSrc());

                                } else {
                                    // если xadesT не найден, то сигнатуру надо преобразовать вызовом
                                    // CryptoService -> signXmlTag

                                    NodeList reqChargeSignatureXadesBes = getNodeListByNameNS(REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT,
                                            REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT_NS,
                                            chargeNode);

                                    if ((reqChargeSignatureXadesBes != null)
                                            && (reqChargeSignatureXadesBes.getLength() == 1)) {

                                        // The crypto service is asked, with method xades_t, to
                                        // turn the element's serialized bytes into their XAdES-T
                                        // form, and the returned bytes become srcT.
                                        SignXmlTagRequest signXmlXadesT = new SignXmlTagRequest();
                                        // make xades_t
                                        signXmlXadesT.setMethod("xades_t");
                                        // кладём байты элемента для преобразования методом xades_t
                                        signXmlXadesT.setBase64Data(nodeToString(chargeNode)
                                                                    .getBytes("UTF-8"));

                                        // A failing crypto call is only logged: the Charge is
                                        // still added to the list without a srcT from this call,
                                        // and the loop goes on.
                                        try {
                                            // вызываем CryptoService
                                            byte[] convertedValue = cryptoServiceClient.signXmlTag(signXmlXadesT);
                                            // кладем преобразованное значение xadesT
                                            documentSrcBean.setSrcT(convertedValue);

                                        } catch (Exception ex) {
                                             logger.error(ex.getMessage(), ex);
                                        }

                                    }
                                }

                                // кладём в лист актуальных начислений
                                chargesSrcLinkedList.add(documentSrcBean);


                            }

                            // Stored only when at least one Charge was found; an ImportRequest
                            // without charges leaves CHARGES_SRC unset.
                            message.put(CHARGES_SRC, chargesSrcLinkedList);

                        }

                        // обрабатываем платежи
                        if ((payments != null) && (payments.getLength() > 0)) {

                            // Built the same way as the charge list, from FinalPayment elements,
                            // with the same signature and XAdES-T rules.
                            List<DocumentSrcBean> paymentsSrcLinkedList = new LinkedList<DocumentSrcBean>();

                            for (int i = 0; i < payments.getLength(); i++) {

                                Node finalPaymentNode = payments.item(i);

                                DocumentSrcBean documentSrcBean = new DocumentSrcBean();
                                // кладем сюда binary source данных платежа
                                documentSrcBean.setSrc(nodeToString(finalPaymentNode).getBytes("UTF-8"));


                                if (IS_CHECK_SIGNATURE) {
                                    // проверяем подпись элемента FinalPayment
                                    if (!checkNodeSignature(finalPaymentNode)) {
                                        logger.error("Invalid FinalPayment Signature.");
                                        throw new SigntureElementCheckException("Invalid FinalPayment Signature.");
                                    }
                                }

                                // ищем в nodeData элемент SignatureTimeStamp
                                NodeList reqPaymentSignatureXadesT = getNodeListByNameNS(REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT,
                                        REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT_NS,
                                        finalPaymentNode);

                                if ((reqPaymentSignatureXadesT != null)
                                        && (reqPaymentSignatureXadesT.getLength() == 1)) {

                                    // сигнатура уже содержит TimeStamp
                                    documentSrcBean.setSrcT(documentSrcBean.getSrc());

                                } else {
                                    // если xadesT не найден, то сигнатуру надо преобразовать
                                    // CryptoService -> signXmlTag

                                    NodeList reqPaymentSignatureXadesBes = getNodeListByNameNS(REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT,
                                            REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT_NS,
                                            finalPaymentNode);

                                    if ((reqPaymentSignatureXadesBes != null)
                                            && (reqPaymentSignatureXadesBes.getLength() == 1)) {

                                        SignXmlTagRequest signXmlXadesT = new SignXmlTagRequest();
                                        // make xades_t
                                        signXmlXadesT.setMethod("xades_t");

                                        // кладём байты элемента для преобразования методом xades_t
                                        signXmlXadesT.setBase64Data(nodeToString(finalPaymentNode).getBytes("UTF-8"));
                                        // As with charges, a failing conversion is logged and the
                                        // payment is still listed.
                                        try {
                                            // вызываем CryptoService
                                            byte[] convertedValue = cryptoServiceClient.signXmlTag(signXmlXadesT);
                                            // кладем преобразованное значение xadesT
                                            documentSrcBean.setSrcT(convertedValue);

                                        } catch (Exception ex) {
                                            logger.error(ex.getMessage(), ex);
                                        }


                                    }
                                }

                                // кладём в лист актуальных платежей
                                paymentsSrcLinkedList.add(documentSrcBean);
                            }

                            // PAYMENTS_SRC, and in this branch also MESSAGE_DATA_SRC, are stored
                            // only when payments exist. A charges-only import therefore leaves
                            // MESSAGE_DATA_SRC unset here.
                            message.put(PAYMENTS_SRC, paymentsSrcLinkedList);

                            // кладем MessageDataNode для дальнейшей обработки
                            message.put(MESSAGE_DATA_SRC, messageDataNode);

                        }
                    // ****************************************** IMPORT CATALOG REQUEST INFO  *******************************************
                    } else if (IMPORT_CATALOG_REQUEST_ELEMENT.equals(operName)) {

                        // проверяем подпись запроса Changes  / ServiceCatalog
                        if (IS_CHECK_SIGNATURE) {
                            // The first child of ImportCatalogRequest is examined, and only when
                            // IS_CHECK_SIGNATURE is set.
                            Node importCatalogChild = getFirstChildNode(operRootNode);
                            String importCatalogChildName = importCatalogChild.getLocalName();

                            // для ImportCatalogRequest проверяем подпись первого дочернего элемента,
                            // если это Changes/ServiceCatalog
                            if (IMPORT_CATALOG_REQUEST_CHILD_CHANGES.equals(importCatalogChildName)
                                ||
                                IMPORT_CATALOG_REQUEST_CHILD_SERVICE_CATALOG.equals(importCatalogChildName)) {

                                // проверяем подпись компетентного органа (если она есть)
                                Node importCatalogSignature = getNodeOnlyChildrenByNameNS(
                                        REQ_MESSAGE_SIGNATURE_ELEMENT,
                                        REQ_MESSAGE_SIGNATURE_ELEMENT_NS,
                                        importCatalogChild);

                                 // The child is verified only if it holds a Signature, and a
                                 // mismatch ends the request with INVALID_EP_SP before anything is
                                 // stored. IMPORT_CATALOG_SRC then holds the whole
                                 // ImportCatalogRequest as Base64 of its UTF-8 text, not just the
                                 // checked child.
                                 if (importCatalogSignature != null) {

                                     // проверяем элемент на вшивость
                                     if (!checkNodeSignature(importCatalogChild)) {
                                         logger.error("Invalid {} Signature.", importCatalogChildName);
                                         throw new SigntureElementCheckException("Invalid " + importCatalogChildName
                                                                                 + " Signature.");
                                     }
                                 }
                            }

                        }

                        // кладём base64 исходник запроса импорта справочной информации
                        message.put(IMPORT_CATALOG_SRC, Base64.encodeBase64String(StringUtils.
                                                        getBytesUtf8(nodeToString(operRootNode))));

                    // ****************************************** PACKAGE STATUS REQUEST INFO  *******************************************
                    } else if (PACKAGE_STATUS_REQUEST_ELEMENT.equals(operName)) {

                        // путь к обработчику статуса пакета
                        message.put(MESSAGE_DATA_SRC, messageDataNode);

                    }// ****************************************** PACKAGE IMPORT CERTIFICATE REQUEST INFO  *******************************************
                    else if (IMPORT_CERTIFICATE_REQUEST_ELEMENT.equals(operName)) {

                        // путь к обработчику импорта сертификата
                        message.put(MESSAGE_DATA_SRC, messageDataNode);

                    // ****************************************** EXPORT REQUEST INFO  *******************************************
                    } else if (EXPORT_REQUEST_ELEMENT.equals(operName)) {
                        // путь к обработчику экспорта
                        message.put(MESSAGE_DATA_SRC, messageDataNode);

                        // MESSAGE_DATA_SRC is stored before this check, so it stays in the message
                        // even when the ExportRequest signature fails. PackageStatusRequest and
                        // ImportCertificateRequest store it with no signature check at all.
                        if (IS_CHECK_SIGNATURE) {

                            // проверяем подпись компетентного органа (если она есть)
                            Node exportRequestSignature = getNodeOnlyChildrenByNameNS(REQ_MESSAGE_SIGNATURE_ELEMENT,
                                                                                      REQ_MESSAGE_SIGNATURE_ELEMENT_NS,
                                                                                      operRootNode);

                            // Only an ExportRequest holding its own Signature is verified; an
                            // unsigned one passes.
                            if (exportRequestSignature != null) {

                                // проверяем элемент на вшивость
                                if (!checkNodeSignature(operRootNode)) {
                                    logger.error("Invalid ExportRequest Signature.");
                                    throw new SigntureElementCheckException("Invalid ExportRequest Signature.");
                                }
                            }
                        }

                    //************************ DoAcknowledgmentRequest *******************

                    } else if (DO_ACKNOWLEDGEMENT_REQUEST_ELEMENT.equals(operName)) {
                        // путь к обработчику квитирования
                        message.put(MESSAGE_DATA_SRC, messageDataNode);

                        // Same order as ExportRequest: MESSAGE_DATA_SRC first, then a check that
                        // runs only when the flag is set and the element holds a Signature.
                        if (IS_CHECK_SIGNATURE) {

                            // проверяем подпись компетентного органа (если она есть)
                            Node doAcknoledgementSignature = getNodeOnlyChildrenByNameNS(
                                    REQ_MESSAGE_SIGNATURE_ELEMENT,
                                    REQ_MESSAGE_SIGNATURE_ELEMENT_NS,
                                    operRootNode);

                            if (doAcknoledgementSignature != null) {

                                // проверяем элемент на вшивость
                                if (!checkNodeSignature(operRootNode)) {
                                    logger.error("Invalid DoAcknowledgmentRequest Signature.");
                                    throw new SigntureElementCheckException("Invalid DoAcknowledgmentRequest Signature.");
                                }
                            }
                        }

                    //************************ ChargeCreationRequest *******************
                    } else if (CHARGE_CREATION_REQUEST_ELEMENT.equals(operName)) {
                        // путь к обработчику создания начисления
                        message.put(MESSAGE_DATA_SRC, messageDataNode);

                        // The check covers the ChargeCreationRequest element as a whole, and no
                        // DocumentSrcBean list is built for this operation.
                        if (IS_CHECK_SIGNATURE) {

                            // проверяем подпись компетентного органа (если она есть)
                            Node chargeCreationSignature = getNodeOnlyChildrenByNameNS(REQ_MESSAGE_SIGNATURE_ELEMENT,
                                    REQ_MESSAGE_SIGNATURE_ELEMENT_NS,
                                    operRootNode);

                            if (chargeCreationSignature != null) {

                                // проверяем элемент на вшивость
                                if (!checkNodeSignature(operRootNode)) {
                                    logger.error("Invalid ChargeCreationRequest Signature.");
                                    throw new SigntureElementCheckException("Invalid ChargeCreationRequest Signature.");
                                }
                            }
                        }
                    }
                } else{

                    // обработка неизвестных запросов (или пустой запрос)
                    createErrorResponse(message, ErrorBean.SOAP_ACTION_WRONG, senderCode, senderName, requestId);
                }
            }
        } catch (ValidationException e) {

                // The catches map exception types to error codes, and Java requires the specific
                // ones to stay above the final catch of Exception. ValidationException is answered
                // with INVALID_FORMAT.
                createErrorResponse(message, ErrorBean.INVALID_FORMAT, senderCode, senderName, requestId);

        } catch (SmevHeaderCheckException e){

               // By the time the SMEV check can fail, sender and request id have been parsed, so
               // this response carries them.
               createErrorResponse(message, ErrorBean.INVALID_CHECK_SMEV_SIGN, senderCode, senderName, requestId);

        } catch (SigntureElementCheckException e) {

                // Covers every failed element signature, whether RequestMessage, Charge,
                // FinalPayment, a catalog child or an operation element.
                createErrorResponse(message, ErrorBean.INVALID_EP_SP, senderCode, senderName, requestId);

        } catch (Exception e) {

                // Any other exception, runtime ones included, is answered with SYSTEM_EXCEPTION
                // and not rethrown.
                createErrorResponse(message, ErrorBean.SYSTEM_EXCEPTION, senderCode, senderName, requestId);
        }

    }

}
