/*
 * Checks and unpacks an incoming FENRONIATransferMsg SOAP request before it is unmarshalled. It
 * reads the sender and request id, checks structure and schema through the BaseInterceptor
 * lookups, and verifies the SMEV header signature and the signatures of the request and its
 * documents through the crypto service. Serialized pieces are stored in the CXF message under the
 * public *_SRC keys for later steps. Imported charges and payments each become a DocumentSrcBean
 * whose srcT holds an XAdES-T form: copied when a timestamp is already present, or obtained from
 * the crypto service when there is a XAdES-BES signature. Failed checks are turned into an error
 * response by createErrorResponse, which aborts the chain, and the type of the caught exception
 * picks the ErrorBean code.
 */
package com.valritix.unp.main.service.interceptor;

import com.valritix.unp.main.service.exception.SigntureElementCheckException;
import com.valritix.unp.main.service.exception.SmevHeaderCheckException;
import com.valritix.unp.main.service.exception.ValidationException;
import com.valritix.unp.main.service.interceptor.common.BaseInterceptor;
import com.valritix.unp.main.service.util.ErrorBean;

import java.nio.charset.StandardCharsets;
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
 * Входящий интерцептор безопасности с типом unmarshal
 */
public class SecurityInInterceptor extends BaseInterceptor {

    /**
     * Sender and its Code and Name are looked up in the SMEV rev120315 namespace, which is passed
     * as a literal at each call.
     */
    private static final String UNIFO_TRANSFER_MSG_MESSAGE_SENDER_ELEMENT = "Sender";
    private static final String UNIFO_TRANSFER_MSG_MESSAGE_SENDER_CODE_ELEMENT = "Code";
    private static final String UNIFO_TRANSFER_MSG_MESSAGE_SENDER_NAME_ELEMENT = "Name";

    /**
     * Possible local names of the first element child of RequestMessage; handleMessage dispatches
     * on them.
     */
    private static final String IMPORT_REQUEST_ELEMENT = "ImportRequest";
    private static final String PACKAGE_STATUS_REQUEST_ELEMENT = "PackageStatusRequest";
    private static final String IMPORT_CERTIFICATE_REQUEST_ELEMENT = "ImportCertificateRequest";
    private static final String EXPORT_REQUEST_ELEMENT = "ExportRequest";
    private static final String DO_ACKNOWLEDGEMENT_REQUEST_ELEMENT = "DoAcknowledgmentRequest";
    private static final String CHARGE_CREATION_REQUEST_ELEMENT = "ChargeCreationRequest";
    /**
     * The import and catalog request elements share one namespace, but only the catalog constant
     * is read in this class.
     */
    private static final String IMPORT_REQUEST_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/MessageData";

    private static final String IMPORT_CATALOG_REQUEST_ELEMENT = "ImportCatalogRequest";
    private static final String IMPORT_CATALOG_REQUEST_CHILD_CHANGES = "Changes";
    private static final String IMPORT_CATALOG_REQUEST_CHILD_SERVICE_CATALOG = "ServiceCatalog";
    private static final String IMPORT_CATALOG_REQUEST_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/MessageData";

    /**
     * Charge, FinalPayment and Income are each matched by local name within their own namespace,
     * so an element with the same name in another namespace is not counted.
     */
    private static final String UNIFO_TRANSFER_MSG_CHARGE_DATA_ELEMENT = "Charge";
    private static final String UNIFO_TRANSFER_MSG_CHARGE_DATA_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/Charge";
    private static final String FINAL_PAYMENT_ELEMENT = "FinalPayment";
    private static final String FINAL_PAYMENT_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/PaymentInfo";
    private static final String INCOME_ELEMENT = "Income";
    private static final String INCOME_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/Income";

    /**
     * Both signature constant pairs name the XML-DSig Signature element. One is used for
     * RequestMessage, export, acknowledgment, charge-creation and catalog nodes, the other for
     * Income.
     */
    private static final String REQ_MESSAGE_SIGNATURE_ELEMENT = "Signature";
    private static final String REQ_MESSAGE_SIGNATURE_ELEMENT_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String INCOME_SIGNATURE_ELEMENT = "Signature";
    private static final String INCOME_SIGNATURE_ELEMENT_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * QualifyingProperties marks a XAdES-BES signature and SignatureTimeStamp marks XAdES-T. Both
     * are in the XAdES v1.1.1 namespace.
     */
    private static final String REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT = "QualifyingProperties";
    private static final String REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT_NS = "http://uri.etsi.org/01903/v1.1.1#";
    private static final String REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT = "SignatureTimeStamp";
    private static final String REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT_NS = "http://uri.etsi.org/01903/v1.1.1#";
    /**
     * Keys under which results are put into the CXF message. ENVELOPE_SRC and IMPORT_CATALOG_SRC
     * hold Base64 strings, MESSAGE_DATA_SRC holds a DOM Node, and the charge, payment and income
     * keys hold lists of DocumentSrcBean.
     */
    public static final String ENVELOPE_SRC = "ENVELOPE_SRC";
	public static final String MESSAGE_DATA_SRC = "MESSAGE_DATA_SRC";
    public static final String CHARGES_SRC = "CHARGES_SRC";
    public static final String PAYMENTS_SRC = "PAYMENTS_SRC";
    public static final String INCOMES_SRC = "INCOMES_SRC";
    public static final String IMPORT_CATALOG_SRC = "IMPORT_CATALOG_SRC";

    public SecurityInInterceptor() {
        // Registered for the UNMARSHAL phase. handleMessage does nothing when the message has no
        // SAAJ SOAPMessage content.
        super(Phase.UNMARSHAL);
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {

        // Declared outside the try so that the catch blocks can echo whatever was read before a
        // failure. A failure before the sender is parsed sends all three as null.
        String senderCode = null;
        String senderName = null;
        String requestId = null;

        try {
            // определяем имя операции из SOAPAction
            String operationName = SoapActionInInterceptor.getSoapAction(message);
            // SoapActionInInterceptor.getSoapAction may return null when no action is sent. The
            // equals test below is written on the literal, so null simply selects the error
            // branch.
            logger.debug("Operation name is {}", operationName);

            SOAPMessage soapMessage = message.getContent(SOAPMessage.class);
            if (soapMessage != null) {
                // The envelope is serialized once. The same UTF-8 bytes feed the SMEV header check
                // and, Base64-encoded, the ENVELOPE_SRC entry.
                byte[] envelopeBytes = StringUtils.getBytesUtf8(nodeToString(soapMessage.getSOAPPart().getEnvelope()));
                message.put(ENVELOPE_SRC, Base64.encodeBase64String(envelopeBytes));

                SOAPBody soapBody = soapMessage.getSOAPBody();
                // Only this SOAPAction, equal to BaseInterceptor.UNIFO_TRANSFER_MSG, is processed.
                // Any other value gets SOAP_ACTION_WRONG.
                if ("http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/FENRONIATransferMsg".equals(operationName)) {

                    // Requires exactly one FENRONIATransferMsg as a direct child of Body. Zero or
                    // several raise ValidationException, which ends as INVALID_FORMAT.
                    Node baseNode = validateNodeFirstChildRequired("FENRONIATransferMsg",
                            "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/", soapBody);
                    // validateNodeRequired searches all descendants, demands exactly one Message
                    // and also validates it against the MessageData schema.
                    Node messageNode = validateNodeRequired("Message",
                            "http://smev.gosuslugi.ru/rev120315", baseNode);

                    // item(0) takes the first Sender in document order. When Sender, Code or Name
                    // is absent the null leads to an exception that the final catch answers with
                    // SYSTEM_EXCEPTION.
                    Node messageSender = getNodeListByNameNS(UNIFO_TRANSFER_MSG_MESSAGE_SENDER_ELEMENT, "http://smev.gosuslugi.ru/rev120315", messageNode).item(0);

                    Node senderCodeNode = getNodeListByNameNS(UNIFO_TRANSFER_MSG_MESSAGE_SENDER_CODE_ELEMENT, "http://smev.gosuslugi.ru/rev120315", messageSender).item(0);
                    senderCode = senderCodeNode.getTextContent();

                    Node senderNameNode = getNodeListByNameNS(UNIFO_TRANSFER_MSG_MESSAGE_SENDER_NAME_ELEMENT, "http://smev.gosuslugi.ru/rev120315", messageSender).item(0);
                    senderName = senderNameNode.getTextContent();

                    // Schema validation also runs here, so a MessageData that breaks the schema
                    // ends as INVALID_FORMAT before any signature is checked.
                    Node messageDataNode = validateNodeRequired("MessageData", "http://smev.gosuslugi.ru/rev120315", baseNode);
					
                    Node requestMessageNode = getNodeListByNameNS("RequestMessage", "http://roskazna.ru/fenronia/xsd/116/Message", messageDataNode).item(0);
                    NamedNodeMap requestMessageAttributes = requestMessageNode.getAttributes();
                    // The request id is the Id attribute of RequestMessage. A missing
                    // RequestMessage or Id attribute again ends in SYSTEM_EXCEPTION.
                    Node requestIdNode = requestMessageAttributes.getNamedItem("Id");
                    requestId = requestIdNode.getTextContent();

                    //проверка подписи заголовка smev
                    if (!checkSmevHeaderSignature(envelopeBytes)) {
                        logger.error("Invalid Smev Header Signature.");
                        throw new SmevHeaderCheckException("Invalid Smev Header Signature.");
                    }

                    if (IS_CHECK_SIGNATURE) {
                        // Only a direct ds:Signature child triggers the check, so an unsigned
                        // RequestMessage passes. The whole RequestMessage, signature included, is
                        // sent for verification.
                        Node reqMessageSignature = getNodeOnlyChildrenByNameNS(REQ_MESSAGE_SIGNATURE_ELEMENT, REQ_MESSAGE_SIGNATURE_ELEMENT_NS, requestMessageNode);
                        if (reqMessageSignature != null
                                && !checkNodeSignature(requestMessageNode)) {
                            logger.error("Invalid RequestMessage Signature.");
                            throw new SigntureElementCheckException("Invalid RequestMessage Signature.");
                        }
                    }

                    // The operation is named by the first element child of RequestMessage; text
                    // and whitespace are skipped. With no element child, getLocalName fails and
                    // the request gets SYSTEM_EXCEPTION.
                    Node operRootNode = getFirstChildNode(requestMessageNode);
                    String operName = operRootNode.getLocalName();
                    if (IMPORT_REQUEST_ELEMENT.equals(operName)) {
                        boolean isCharges = false;
                        boolean isPayments = false;
                        boolean isIncomes = false;

                        // The descendant searches for Charge, FinalPayment and Income start at
                        // FENRONIATransferMsg, not at RequestMessage, so matching elements
                        // anywhere below the root are counted.
                        NodeList charges = getNodeListByNameNS(UNIFO_TRANSFER_MSG_CHARGE_DATA_ELEMENT,
                                UNIFO_TRANSFER_MSG_CHARGE_DATA_ELEMENT_NS, baseNode);
                        if (charges != null && charges.getLength() > 0) {
                            isCharges = true;
                        }

                        NodeList payments = getNodeListByNameNS(FINAL_PAYMENT_ELEMENT,
                                FINAL_PAYMENT_ELEMENT_NS, baseNode);
                        if (payments != null && payments.getLength() > 0) {
                            isPayments = true;
                        }

                        NodeList incomes = getNodeListByNameNS(INCOME_ELEMENT,
                                INCOME_ELEMENT_NS, baseNode);
                        if (incomes != null && incomes.getLength() > 0) {
                            isIncomes = true;
                        }

                        // если в документе имеются документы разных видов - ошибка
                        if ((isCharges && isPayments)
                                || (isPayments && isIncomes)
                                || (isCharges && isIncomes)) {
                            // createErrorResponse writes the error body straight to the servlet
                            // response and aborts the interceptor chain.
                            createErrorResponse(message, ErrorBean.IMPORT_BOTH_WRONG, senderCode, senderName, requestId);
                        }

                        if (isCharges) {
                            List<DocumentSrcBean> chargesSrcLinkedList = new LinkedList<>();
                            // Unlike RequestMessage and Income, each charge is checked whether or
                            // not it carries a direct signature, as long as sign.request.check is
                            // on.
                            for (int i = 0; i < charges.getLength(); i++) {
                                Node chargeNode = charges.item(i);

                                DocumentSrcBean documentSrcBean = new DocumentSrcBean();
                                // src is the charge as serialized here, without an XML
                                // declaration, in UTF-8.
                                documentSrcBean.setSrc(
                                        nodeToString(chargeNode).getBytes(StandardCharsets.UTF_8));

                                // проверяем подпись чарджа
                                if (IS_CHECK_SIGNATURE) {
                                    if (!checkNodeSignature(chargeNode)) {
                                        logger.error("Invalid Charge Signature.");
                                        throw new SigntureElementCheckException("Invalid Charge Signature.");
                                    }
                                }

                                // если документ содержит подпись формата xades_t, то просто копируем
                                // исходник в поле srcT
                                NodeList reqChargeSignatureXadesT = getNodeListByNameNS(REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT,
                                        REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT_NS, chargeNode);

                                // Exactly one SignatureTimeStamp anywhere inside the charge counts
                                // as XAdES-T already, and srcT then refers to the same array as
                                // src. Zero or two timestamps fall through to the XAdES-BES test.
                                if (reqChargeSignatureXadesT != null && reqChargeSignatureXadesT.getLength() == 1) {
                                    documentSrcBean.setSrcT(documentSrcBean.getSrc());
                                } else {
                                    // если документ содержит в себе подпись xades_bes, то подписываем его
                                    // в формате xades_t и сохраняем результат в поле srcT
                                    NodeList reqChargeSignatureXadesBes = getNodeListByNameNS(REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT,
                                            REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT_NS, chargeNode);

                                    // Exactly one QualifyingProperties means XAdES-BES, which the
                                    // crypto service upgrades with method xades_t. With neither
                                    // marker found exactly once, srcT stays null.
                                    if (reqChargeSignatureXadesBes != null && reqChargeSignatureXadesBes.getLength() == 1) {
                                        SignXmlTagRequest signXmlXadesT = new SignXmlTagRequest();
                                        signXmlXadesT.setMethod("xades_t");
                                        signXmlXadesT.setBase64Data(nodeToString(chargeNode).getBytes(StandardCharsets.UTF_8));

                                        // A failed upgrade is only logged. The bean is still added
                                        // with a null srcT, and the request carries on.
                                        try {
                                            documentSrcBean.setSrcT(cryptoServiceClient.signXmlTag(signXmlXadesT));
                                        } catch (Exception ex) {
                                            logger.error(ex.getMessage(), ex);
                                        }
                                    }
                                }
                                // LinkedList keeps document order, so entry i matches
                                // charges.item(i).
                                chargesSrcLinkedList.add(documentSrcBean);
                            }
                            // Later interceptors and operations read the list back through
                            // CHARGES_SRC.
                            message.put(CHARGES_SRC, chargesSrcLinkedList);
                        }
                        if (isPayments) {
                            List<DocumentSrcBean> paymentsSrcLinkedList = new LinkedList<>();
                            // Payments follow the same three steps as charges: serialize, check
                            // the signature unconditionally, then derive srcT from the timestamp
                            // or the BES signature.
                            for (int i = 0; i < payments.getLength(); i++) {
                                Node finalPaymentNode = payments.item(i);

                                DocumentSrcBean documentSrcBean = new DocumentSrcBean();
                                documentSrcBean.setSrc(
                                        nodeToString(finalPaymentNode).getBytes(StandardCharsets.UTF_8));

                                if (IS_CHECK_SIGNATURE) {
                                    if (!checkNodeSignature(finalPaymentNode)) {
                                        logger.error("Invalid FinalPayment Signature.");
                                        throw new SigntureElementCheckException("Invalid FinalPayment Signature.");
                                    }
                                }

                                NodeList reqPaymentSignatureXadesT = getNodeListByNameNS(REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT,
                                        REQ_MESSAGE_SIGNATURE_XADES_T_ELEMENT_NS, finalPaymentNode);

                                // Same rule as for charges: one SignatureTimeStamp means srcT is
                                // src itself, with no crypto-service call.
                                if (reqPaymentSignatureXadesT != null && reqPaymentSignatureXadesT.getLength() == 1) {
                                    documentSrcBean.setSrcT(documentSrcBean.getSrc());
                                } else {
                                    // если документ содержит в себе подпись xades_bes, то подписываем его
                                    // в формате xades_t и сохраняем результат в поле srcT
                                    NodeList reqPaymentSignatureXadesBes = getNodeListByNameNS(REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT,
                                            REQ_MESSAGE_SIGNATURE_XADES_BES_ELEMENT_NS, finalPaymentNode);

                                    if (reqPaymentSignatureXadesBes != null && reqPaymentSignatureXadesBes.getLength() == 1) {
                                        SignXmlTagRequest signXmlXadesT = new SignXmlTagRequest();
                                        signXmlXadesT.setMethod("xades_t");
                                        signXmlXadesT.setBase64Data(nodeToString(finalPaymentNode).getBytes(StandardCharsets.UTF_8));

                                        try {
                                            // As with charges, a failing xades_t call leaves srcT
                                            // null and is only logged.
                                            documentSrcBean.setSrcT(cryptoServiceClient.signXmlTag(signXmlXadesT));
                                        } catch (Exception ex) {
                                            logger.error(ex.getMessage(), ex);
                                        }
                                    }
                                }

                                paymentsSrcLinkedList.add(documentSrcBean);
                            }
                            message.put(PAYMENTS_SRC, paymentsSrcLinkedList);
							// Payments also hand on the MessageData DOM node itself. The charge
							// and income branches do not set MESSAGE_DATA_SRC.
							message.put(MESSAGE_DATA_SRC, messageDataNode);
                        }
                        if (isIncomes) {
                            List<DocumentSrcBean> incomesSrcLinkedList = new LinkedList<>();
                            for (int i = 0; i < incomes.getLength(); i++) {
                                Node incomeNode = incomes.item(i);

                                DocumentSrcBean documentSrcBean = new DocumentSrcBean();
                                documentSrcBean.setSrc(
                                        nodeToString(incomeNode).getBytes(StandardCharsets.UTF_8));

                                // Incomes are checked only when they have a direct ds:Signature
                                // child. No srcT is derived, so it stays null for every income
                                // bean.
                                if (IS_CHECK_SIGNATURE) {
                                    Node incomeSignature = getNodeOnlyChildrenByNameNS(INCOME_SIGNATURE_ELEMENT,
                                            INCOME_SIGNATURE_ELEMENT_NS, incomeNode);
                                    if (incomeSignature != null
                                            && !checkNodeSignature(incomeNode)) {
                                        logger.error("Invalid Income Signature.");
                                        throw new SigntureElementCheckException("Invalid Income Signature.");
                                    }
                                }

                                incomesSrcLinkedList.add(documentSrcBean);
                            }
                            message.put(INCOMES_SRC, incomesSrcLinkedList);
							return;
                        }

                    } else if (IMPORT_CATALOG_REQUEST_ELEMENT.equals(operName)) {
                        // Catalog signatures are checked only for a first child named Changes or
                        // ServiceCatalog. Any other first child passes unchecked.
                        if (IS_CHECK_SIGNATURE) {
                            Node importCatalogChild = getFirstChildNode(operRootNode);
                            String importCatalogChildName = importCatalogChild.getLocalName();

                            if (IMPORT_CATALOG_REQUEST_CHILD_CHANGES
                                    .equals(importCatalogChildName)
                                    || IMPORT_CATALOG_REQUEST_CHILD_SERVICE_CATALOG
                                    .equals(importCatalogChildName)) {
                                // The signature must be a direct child of that Changes or
                                // ServiceCatalog element, and the element itself is what gets
                                // verified.
                                Node importCatalogSignature = getNodeOnlyChildrenByNameNS(REQ_MESSAGE_SIGNATURE_ELEMENT,
                                        REQ_MESSAGE_SIGNATURE_ELEMENT_NS, importCatalogChild);
                                if (importCatalogSignature != null
                                        && !checkNodeSignature(importCatalogChild)) {
                                    logger.error("Invalid {} Signature.", importCatalogChildName);
                                    throw new SigntureElementCheckException("Invalid " + importCatalogChildName + " Signature.");
                                }
                            }
                        }

                        // Stored whether or not signature checking is on: the whole
                        // ImportCatalogRequest serialized as UTF-8 and Base64-encoded.
                        message.put(IMPORT_CATALOG_SRC,
                                Base64.encodeBase64String(StringUtils.getBytesUtf8(nodeToString(operRootNode))));
                    } else if (PACKAGE_STATUS_REQUEST_ELEMENT.equals(operName)) {
						// Package-status and certificate requests get no signature check here;
						// only the MessageData node is handed on.
						message.put(MESSAGE_DATA_SRC, messageDataNode);
                    } else if (IMPORT_CERTIFICATE_REQUEST_ELEMENT.equals(operName)) {
						message.put(MESSAGE_DATA_SRC, messageDataNode);
                    } else if (EXPORT_REQUEST_ELEMENT.equals(operName)) {
						// The node is stored before the signature check. A failed check still
						// aborts through the INVALID_EP_SP response.
						message.put(MESSAGE_DATA_SRC, messageDataNode);
                        if (IS_CHECK_SIGNATURE) {
                            Node exportRequestSignature = getNodeOnlyChildrenByNameNS(REQ_MESSAGE_SIGNATURE_ELEMENT,
                                    REQ_MESSAGE_SIGNATURE_ELEMENT_NS, operRootNode);
                            if (exportRequestSignature != null
                                    && !checkNodeSignature(operRootNode)) {
                                logger.error("Invalid ExportRequest Signature.");
                                throw new SigntureElementCheckException("Invalid ExportRequest Signature.");
                            }
                        }
                    } else if (DO_ACKNOWLEDGEMENT_REQUEST_ELEMENT.equals(operName)) {
						// Acknowledgment requests use the same optional direct-child signature
						// rule as ExportRequest.
						message.put(MESSAGE_DATA_SRC, messageDataNode);
                        if (IS_CHECK_SIGNATURE) {
                            Node doAcknoledgementSignature = getNodeOnlyChildrenByNameNS(REQ_MESSAGE_SIGNATURE_ELEMENT,
                                    REQ_MESSAGE_SIGNATURE_ELEMENT_NS, operRootNode);
                            if (doAcknoledgementSignature != null
                                    && !checkNodeSignature(operRootNode)) {
                                logger.error("Invalid DoAcknowledgmentRequest Signature.");
                                throw new SigntureElementCheckException("Invalid DoAcknowledgmentRequest Signature.");
                            }
                        }
                    } else if (CHARGE_CREATION_REQUEST_ELEMENT.equals(operName)) {
						// Charge-creation requests follow the same pattern. An operation name
						// matching none of these branches passes with only ENVELOPE_SRC set.
						message.put(MESSAGE_DATA_SRC, messageDataNode);
                        if (IS_CHECK_SIGNATURE) {
                            Node chargeCreationSignature = getNodeOnlyChildrenByNameNS(REQ_MESSAGE_SIGNATURE_ELEMENT,
                                    REQ_MESSAGE_SIGNATURE_ELEMENT_NS, operRootNode);
                            if (chargeCreationSignature != null
                                    && !checkNodeSignature(operRootNode)) {
                                logger.error("Invalid ChargeCreationRequest Signature.");
                                throw new SigntureElementCheckException("Invalid ChargeCreationRequest Signature.");
                            }
                        }
                    }
                } else {
                    // если SOAPAction неизвестен или не указан, то возвращаем ошибку
                    createErrorResponse(message, ErrorBean.SOAP_ACTION_WRONG, senderCode, senderName, requestId);
                }
            }
        } catch (ValidationException e) {
            // Structural or schema failures from the validate* helpers answer INVALID_FORMAT.
            createErrorResponse(message, ErrorBean.INVALID_FORMAT, senderCode, senderName, requestId);
        } catch (SmevHeaderCheckException e) {
            // A SMEV header that the crypto service does not report as VALID answers
            // INVALID_CHECK_SMEV_SIGN.
            createErrorResponse(message, ErrorBean.INVALID_CHECK_SMEV_SIGN, senderCode, senderName, requestId);
        } catch (SigntureElementCheckException e) {
            // Any document or request signature that is not VALID answers INVALID_EP_SP.
            createErrorResponse(message, ErrorBean.INVALID_EP_SP, senderCode, senderName, requestId);
        } catch (Exception e) {
            // Everything else ends here, including null nodes from absent elements and
            // crypto-service call failures during checks.
            createErrorResponse(message, ErrorBean.SYSTEM_EXCEPTION, senderCode, senderName, requestId);
        }
    }

}
