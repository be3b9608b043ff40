/*
 * Delivers one stored message to its recipient through a SOAP bridge and reports the outcome to a
 * result handler. run calls process, which first claims the message by switching its stored status
 * to the blocking value through blockMessageStatus, then either sends a package status request or
 * resends the stored request, depending on the status it had before. Each reply is turned into a
 * DOM by convertSoapMessageToDocument and read with XPath expressions resolved through the shared
 * prefix map ctx. Every path that reaches a verdict ends in one DeliveryResultHandler call for the
 * message id given to the constructor.
 */
package com.valritix.unp.delivery;

import com.valritix.unp.bridge.BridgeSOAPClient;
import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.dao.MessageDeliveryEntityDao;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;
import com.valritix.unp.delivery.handler.DeliveryResultHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.StaleObjectStateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateOptimisticLockingFailureException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DeliveryTask extends SpringBeanAutowiringSupport implements Runnable {
	private static Logger log = LoggerFactory.getLogger(DeliveryTask.class);

	@Autowired
	private MessageDeliveryDao messageDeliveryDao;

	@Autowired
	private MessageDeliveryEntityDao messageDeliveryEntityDao;

	private BridgeSOAPClient bridgeSOAPClient;

	private DeliveryResultHandler deliveryResultHandler;

	private String messageId;

	/**
	 * Each task builds its own JAXP factories, so tasks running on different threads never share
	 * them.
	 */
	private TransformerFactory transformerFactory = TransformerFactory
			.newInstance();

	private XPathFactory xPathFactory = XPathFactory.newInstance();

	/**
	 * In XPath 1.0 an unprefixed name matches only elements in no namespace, so these four
	 * expressions find such elements only.
	 */
	private static final String ERROR_CODE_EXPRESSION = "//ErrorCode/text()";
	private static final String RESPONSE_TEMPLATE = "//ResponseTemplate";
	private static final String SENDER_IDENTIFIER = "//SenderIdentifier";
	private static final String FAULT_TEMPLATE = "//Fault";


	/**
	 * Prefix map for the XPath expressions in this class. mes and fenronia resolve to the same URI.
	 * An unknown prefix resolves to the empty string, that is, no namespace. A null prefix throws.
	 */
	private NamespaceContext ctx = new NamespaceContext() {
		public String getNamespaceURI(String prefix) {
			if (prefix == null)
				throw new NullPointerException("Null prefix");
			else if ("mes".equals(prefix))
				return "http://roskazna.ru/fenronia/xsd/116/Message";
			else if ("mes1".equals(prefix))
				return "http://roskazna.ru/fenronia/xsd/116/MessageData";
			else if ("tic".equals(prefix))
				return "http://roskazna.ru/fenronia/xsd/116/Ticket";
			else if ("err".equals(prefix))
				return "http://roskazna.ru/fenronia/xsd/116/ErrInfo";
			else if ("fenronia".equals(prefix))
				return "http://roskazna.ru/fenronia/xsd/116/Message";
			else if ("xml".equals(prefix))
				return "http://www.w3.org/XML/1998/namespace";
			return "";

		}

		// Reverse lookup from URI to prefix is not provided; the prefixed expressions in this
		// class resolve only through getNamespaceURI.
		public Iterator getPrefixes(String val) {
			return null;
		}

		public String getPrefix(String uri) {
			return null;
		}
	};

	public DeliveryTask(BridgeSOAPClient bridgeSOAPClient, String messageId,
			DeliveryResultHandler deliveryResultHandler) {
		// The SpringBeanAutowiringSupport constructor fills the two @Autowired DAO fields from the
		// current web application context, so a task must be created where that context is
		// available.
		super();
		this.bridgeSOAPClient = bridgeSOAPClient;
		this.messageId = messageId;
		this.deliveryResultHandler = deliveryResultHandler;
	}



	/**
	 * Every exception is caught here, so nothing escapes to the thread running the task; a failure
	 * outside the handled paths is only logged.
	 */
	public void run() {
		try {
			process();
		} catch (Exception ex) {
			log.error("[main error]" ,ex);
		}
	}

    @Transactional(rollbackFor = Exception.class)
	public void process() {
        // меняем статус сообщения в базе на "отправка"
        int status = 0;
        try {
            // The returned value is the status the message had before this call; the branch below
            // depends on it.
            status = blockMessageStatus(messageId);

            if (DeliveryConstants.STATUS_BLOCK == status) {
                // выходим если статус отправки уже установлен (такое сообщение
                // доставляется в данный момент)
                return;
            }
        } catch (HibernateOptimisticLockingFailureException e) {
            // A conflicting concurrent update of the same row ends this run silently, with no
            // handler call.
            return;
        } catch (StaleObjectStateException e) {
            return;
        }

        // The entity is read again after the status change, for its request text, recipient,
        // package id and type.
        MessageDelivery messageDelivery = messageDeliveryDao.getById(messageId);

        String requestMsg = messageDelivery.getMessage(); // получаем само
        // сообщение

        // получить адрес получателя
        String externalSystemUrl = messageDelivery.getRecipient();

        // для статусов 4, 5 и 6 запрашивается статус пакета
        if (DeliveryConstants.TAKE_PACKAGE == status
                || DeliveryConstants.FALSE_PACKAGE == status || DeliveryConstants.STATUS_PACKAGE == status) {
            try {

                // The package id is concatenated into the markup as is.
                String statusMessage = "<fenronia:PackageStatusRequest " +
                        "xmlns:fenronia=\"http://roskazna.ru/fenronia/xsd/116/MessageData\" " +
                        "xmlns:ns1=\"http://roskazna.ru/fenronia/xsd/116/PackageStatusRequest\">"
                        + "  <ns1:PackageID>"+messageDelivery.getPackageId()+"</ns1:PackageID>"
                        + "</fenronia:PackageStatusRequest>";

                Document document = loadXMLFromString(requestMsg);
                XPath xPath = xPathFactory.newXPath();
                xPath.setNamespaceContext(ctx);

                XPathExpression expression = xPath
                        .compile("//FENRONIATransferMsg//ImportRequest");
                // If the stored request has no ImportRequest element, the result is null and the
                // NullPointerException on the next line is reported through the catch below as a
                // package failure.
                Node importRequestNode = (Node) expression.evaluate(document,XPathConstants.NODE);
                // setTextContent replaces every child of the parent with one text node holding a
                // placeholder word; markup set as text would be escaped on output, so the real
                // request is substituted into the serialized string afterwards.
                importRequestNode.getParentNode().setTextContent("statusMessage");

                StringWriter sw = new StringWriter();
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer t = tf.newTransformer();
                t.transform(new DOMSource(document), new StreamResult(sw));
                // replaceAll substitutes every occurrence of the placeholder word in the
                // serialized document, not only the inserted one.
                log.debug("status request:" +sw.toString().replaceAll(
                        "statusMessage", statusMessage));

                SOAPMessage soapMessage = bridgeSOAPClient.callBridge(
                        externalSystemUrl, messageDelivery.getIsSoap(), sw
                                .toString().replaceAll("statusMessage",
                                        statusMessage));
                SOAPBody soapBody = soapMessage.getSOAPBody();

                // The fault is taken from the raw SOAP body before conversion and is checked only
                // after the ResponseMessage lookup.
                SOAPFault fault = soapBody.getFault();

                document = convertSoapMessageToDocument(soapMessage, messageId,
                        true);
                if (document == null) {
                    // the converter has already reported the failure
                    return;
                }
                // Only the string value of the first matching ResponseMessage is used.
                String response = xPath.compile("//mes:ResponseMessage").evaluate(document);
                // Evaluating XPath to a string gives an empty string, not null, when nothing
                // matches. Both a SOAP fault and a missing ResponseMessage are therefore reported
                // with code FENRONIA_ASYNC_ERR_OUT.
                if (fault == null && response != null && !"".equals(response)) {
                    // код ошибки из UNIFO (удаляется)
                    final String UNIFO_PACKAGE_REMOVED = "50";
                    String ticketCode = xPath.compile("//mes:ResponseMessage/mes1:Ticket/tic:RequestProcessResult/err:ResultCode").evaluate(document);
                    // A result code of exactly "50" leads to no handler call at all, so this run
                    // leaves the message with the blocking status it set.
                    if (!UNIFO_PACKAGE_REMOVED.equals(ticketCode)) {
                        // Any other non-blank result code, such as "12", is passed on as the
                        // failure code together with the full reply.
                        if (StringUtils.isNotBlank(ticketCode)) {
                            deliveryResultHandler.packageFailure(messageId, soapMessageToString(soapMessage), ticketCode);
                        } else {
                            // Entity results are stored before success is reported, so an
                            // exception while parsing skips the success call and becomes a package
                            // failure with the stack trace instead.
                            parsePackageStatusResponse(document, messageId);
                            deliveryResultHandler.packageStatusSuccess(messageId, soapMessageToString(soapMessage));
                        }
                    }
                } else {
                    deliveryResultHandler.packageFailure(messageId, soapMessageToString(soapMessage), "FENRONIA_ASYNC_ERR_OUT");
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // The stack trace takes the place of the reply text when the request could not be
                // built, sent or read.
                deliveryResultHandler.packageFailure(messageId, ExceptionUtils.getStackTrace(ex), "FENRONIA_ASYNC_ERR_OUT");
            }
        } else {
            try {
                // отправить запрос контрагенту
                SOAPMessage soapMessage = bridgeSOAPClient.callBridge(externalSystemUrl,
                        messageDelivery.getIsSoap(), requestMsg);
                SOAPBody soapBody = soapMessage.getSOAPBody();
                SOAPFault fault = soapBody.getFault();

                // A SOAP fault is reported as a failure together with the whole reply, without
                // parsing it further.
                if (fault != null) {
                    deliveryResultHandler.failure(messageId, soapMessageToString(soapMessage));
                } else {
                    XPath xPath = xPathFactory.newXPath();
                    xPath.setNamespaceContext(ctx);

                    Document document = convertSoapMessageToDocument(soapMessage,
                            messageId, false);
                    if (document == null) {
                        // the converter has already reported the failure
                        return;
                    }

                    XPathExpression errorCodeXpathExpression = null;

                    // Any Fault element in no namespace with non-empty text also counts as a
                    // failure.
                    String fault_Template = xPath.compile(FAULT_TEMPLATE).evaluate(document);
                    if (fault_Template != null && !"".equals(fault_Template)) {
                        deliveryResultHandler.failure(messageId, soapMessageToString(soapMessage));
                    } else if ("Package".equals(messageDelivery.getMessageType())) {

                        String ticketCode = xPath
                                .compile("//mes:ResponseMessage/mes1:Ticket/tic:RequestProcessResult/err:ResultCode")
                                .evaluate(document);
                        log.debug("ticketCode =" + ticketCode);
                        String packageId= xPath
                                .compile("//mes:ResponseMessage/mes1:Ticket/tic:RequestProcessResult/err:ResultData")
                                .evaluate(document);
                        // Success needs both values: code "0" with ResultData "P1" gives
                        // successPackage with package id "P1", while code "0" with empty
                        // ResultData, or any other code, gives failure.
                        if("0".equals(ticketCode) && packageId!=null && !"".equals(packageId)) {
                            deliveryResultHandler.successPackage(messageId, soapMessageToString(soapMessage),packageId);
                        } else {
                            deliveryResultHandler.failure(messageId, soapMessageToString(soapMessage));
                        }
                    } else {

                        // ResponseTemplate is preferred, and SenderIdentifier is read only when it
                        // is empty or absent.
                        String responseTemplate = xPath.compile(
                                RESPONSE_TEMPLATE).evaluate(document);
                        if ("".equals(responseTemplate) || responseTemplate == null) {
                            responseTemplate = xPath.compile(SENDER_IDENTIFIER).evaluate(document);

                        }
                        errorCodeXpathExpression = xPath.compile(ERROR_CODE_EXPRESSION);
                        String errorCode = errorCodeXpathExpression.evaluate(document);

                        // For example, a reply with SenderIdentifier "S" and no ErrorCode is a
                        // success, while the same reply with ErrorCode "E1", or a reply with
                        // neither identifier, is a failure.
                        if ("".equals(responseTemplate) || responseTemplate == null
                                || (!(errorCode == null || errorCode.equals("")))) {
                            deliveryResultHandler.failure(messageId, soapMessageToString(soapMessage));
                        } else {
                            // успешная доставка
                            deliveryResultHandler.success(messageId, soapMessageToString(soapMessage));
                        }

                    }

                }

            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // Any exception on this path, including a failed bridge call, is reported as a
                // plain failure with its stack trace.
                deliveryResultHandler.failure(messageId, ExceptionUtils
                        .getStackTrace(ex));
            }
        }

	}

	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
	private int blockMessageStatus(String messageId) {
		MessageDelivery message = messageDeliveryDao.getById(messageId);
		Integer currentStatus = message.getStatus();
		// блокировка статуса
		if (currentStatus != DeliveryConstants.STATUS_BLOCK) {
			message.setStatus(DeliveryConstants.STATUS_BLOCK);
			messageDeliveryDao.update(message);
		}
		return currentStatus;
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
	private void parsePackageStatusResponse(Document document, String messageId)
			throws XPathExpressionException {
		// The message entity is loaded here because its delivery entities receive the per-entity
		// results.
		MessageDelivery message = messageDeliveryDao.getById(messageId);

		XPath xPath = xPathFactory.newXPath();
		xPath.setNamespaceContext(ctx);
		// Each EntityProcessResult under the ResponseMessage gives one entity result; an empty
		// node set leaves every entity unchanged.
		NodeList cNode = (NodeList) xPath.compile("//mes:ResponseMessage//tic:EntityProcessResult").evaluate(document,XPathConstants.NODESET);
		for (int i = 0; i < cNode.getLength(); i++) {
			// The entityId attribute picks the entity that the result belongs to.
			String entityId = cNode.item(i).getAttributes().getNamedItem("entityId").getNodeValue();
			String resultCode = (String) xPath.compile(".//err:ResultCode/text()").evaluate(cNode.item(i),XPathConstants.STRING);
			String resultDesc = (String) xPath.compile(".//err:ResultDescription/text()").evaluate(cNode.item(i),XPathConstants.STRING);

			log.debug("entityId='{}', resultCode='{}', resultDesc='{}'", entityId, resultCode, resultDesc);
			if (entityId != null) {
				for (MessageDeliveryEntity messageDeliveryEntity : message.getMessageDeliveryEntities()) {

					// An entity id of "N/A", in any case, applies the result to every entity of
					// the message; for example ResultCode " 0 " then sets status "0" on all of
					// them.
					if ("N/A".equalsIgnoreCase(entityId) || messageDeliveryEntity.getEntityId().equals(entityId)) {
						messageDeliveryEntity.setStatus(resultCode==null?null:resultCode.trim());
						messageDeliveryEntity.setStatusDesc(resultDesc==null?null:resultDesc.trim());
					}
					// The message is written back once for each entity visited, whether or not
					// that entity changed.
					messageDeliveryDao.update(message);
				}
			}
		}

	}

	private String soapMessageToString(SOAPMessage soapMessage)
			throws SOAPException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soapMessage.writeTo(out);
		// The bytes are decoded as UTF-8, the encoding the SOAP message is written in.
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * Converts the SOAP part into a DOM document. On failure the handler is told first: a package
	 * failure with code FENRONIA_ASYNC_ERR_OUT when isPackageStatus is set, a plain failure
	 * otherwise. Null is then returned, and the caller stops there.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
	private Document convertSoapMessageToDocument(SOAPMessage soapMessage,
			String messageId, boolean isPackageStatus) {

		Source content = null;
		Document document = null;
		Transformer transformer = null;

		try {
			// An identity transform copies the SOAP part into a DOMResult with no target node,
			// which makes the transformer create a new Document.
			content = soapMessage.getSOAPPart().getContent();
			transformer = transformerFactory.newTransformer();
			DOMResult domResult = new DOMResult();
			transformer.transform(content, domResult);
			document = (Document) domResult.getNode();
		} catch (SOAPException e) {
			String errorMsg = "The SOAPException occurs: " + e.getMessage();

			if (isPackageStatus) {
				deliveryResultHandler.packageFailure(messageId, errorMsg, "FENRONIA_ASYNC_ERR_OUT");
			} else {
				deliveryResultHandler.failure(messageId, errorMsg);
			}
		} catch (TransformerConfigurationException e) {
			String errorMsg = "The TransformerConfigurationException occurs: "+ e.getMessage();

			if (isPackageStatus) {
				deliveryResultHandler.packageFailure(messageId, errorMsg, "FENRONIA_ASYNC_ERR_OUT");
			} else {
				deliveryResultHandler.failure(messageId, errorMsg);
			}
		} catch (TransformerException e) {
			String errorMsg = "The TransformerException occurs: " + e.getMessage();

			if (isPackageStatus) {
				deliveryResultHandler.packageFailure(messageId, errorMsg, "FENRONIA_ASYNC_ERR_OUT");
			} else {
				deliveryResultHandler.failure(messageId, errorMsg);
			}
		}

		// TODO возможно NULL
		return document;
	}

	/**
	 * Serializes a node without the XML declaration; if the transform fails, whatever was already
	 * written is returned, possibly an empty string.
	 */
	public static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
		}
		return sw.toString();
	}

	/**
	 * Parses a whole string into a DOM with the default factory settings, so the parser is not
	 * namespace-aware; malformed input makes parse throw to the caller.
	 */
	public static Document loadXMLFromString(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// внешние сущности не загружаются
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml));
		return builder.parse(is);
	}

	/**
	 * Standalone routine that puts a PackageStatusRequest into a sample transfer message read from
	 * a local file by replacing DOM nodes instead of a text placeholder, then prints the result to
	 * standard output.
	 */
	public static void main(String argv[]) {
		// Same mapping as ctx, plus the unifo prefix.
		final NamespaceContext ctx2 = new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				if (prefix == null)
					throw new NullPointerException("Null prefix");
				else if ("mes".equals(prefix))
					return "http://roskazna.ru/fenronia/xsd/116/Message";
				else if ("mes1".equals(prefix))
					return "http://roskazna.ru/fenronia/xsd/116/MessageData";
				else if ("tic".equals(prefix))
					return "http://roskazna.ru/fenronia/xsd/116/Ticket";
				else if ("err".equals(prefix))
					return "http://roskazna.ru/fenronia/xsd/116/ErrInfo";
				else if ("fenronia".equals(prefix))
					return "http://roskazna.ru/fenronia/xsd/116/Message";
				else if ("unifo".equals(prefix))
					return "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/";
				else if ("xml".equals(prefix))
					return "http://www.w3.org/XML/1998/namespace";
				return "";

			}

			public Iterator getPrefixes(String val) {
				return null;
			}

			public String getPrefix(String uri) {
				return null;
			}
		};
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			String statusMessage = "<fenronia:PackageStatusRequest xsi:schemaLocation=\"http://roskazna.ru/fenronia/xsd/116/MessageData MessageData.xsd \"  "
					+ "xmlns:fenronia=\"http://roskazna.ru/fenronia/xsd/116/MessageData\" xmlns:ns1=\"http://roskazna.ru/fenronia/xsd/116/PackageStatusRequest\">"
					+ "  <ns1:PackageID></ns1:PackageID>"
					+ "</fenronia:PackageStatusRequest>";
			Document document2 = loadXMLFromString(statusMessage);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The sample transfer message comes from a fixed local file path, so the routine works
			// only where that file exists.
			Document document = db.parse(new File("D:/22.xml"));

			XPathFactory xPathFactory2 = XPathFactory.newInstance();
			XPath xPath = xPathFactory2.newXPath();
			xPath.setNamespaceContext(ctx2);

			XPathExpression expression = xPath
					.compile("//FENRONIATransferMsg//ImportRequest");
			Node importRequestNode = (Node) expression.evaluate(document,
					XPathConstants.NODE);

			// Only the empty PackageID element of the status request is moved, not the whole
			// request.
			Node packageIdNode = (Node) xPath.compile("//PackageStatusRequest//PackageID").evaluate(
					document2, XPathConstants.NODE);
			// The node belongs to document2: without importing it, appendChild throws WRONG_DOCUMENT_ERR.
			packageIdNode = document.importNode(packageIdNode, true);

			Node parent = importRequestNode.getParentNode();
			// ImportRequest is removed first, and the PackageID node is then appended as the last
			// child of its former parent.
			importRequestNode.getParentNode().removeChild(importRequestNode);
			parent.appendChild(packageIdNode);

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			t.transform(new DOMSource(document), new StreamResult(System.out));
		} catch (SAXException ex) {
			log.error(ex.getMessage(), ex);
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		} catch (ParserConfigurationException ex) {
			log.error(ex.getMessage(), ex);
		} catch (XPathExpressionException ex) {
			log.error(ex.getMessage(), ex);
		} catch (TransformerConfigurationException ex) {
			log.error(ex.getMessage(), ex);
		} catch (TransformerException ex) {
			log.error(ex.getMessage(), ex);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}


}
