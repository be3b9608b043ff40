/*
 * Shared base for CXF SOAP interceptors that find, validate, signature-check and sign parts of
 * transfer-service messages, and that answer with an error envelope when they fail. The
 * PostConstruct init method sets the crypto client's timeouts and builds the namespace-aware
 * factory, the per-thread XPath and the compiled MessageData schema with its one shared validator.
 * Subclasses locate elements with the XPath helpers, which match on local name plus namespace URI
 * so that prefixes are ignored. Signature checks and signing go to the crypto service only when
 * the matching property flag is on. createErrorResponse writes a ticket envelope straight to the
 * servlet response and then aborts the interceptor chain.
 */
package com.valritix.unp.main.service.interceptor.common;

import com.valritix.unp.main.service.exception.ValidationException;
import com.valritix.unp.main.service.operation.ResponseUtils;
import com.valritix.unp.main.service.util.ErrorBean;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.dravevel.cryptoservice._1.CheckSmevHeaderSecurityResponse;
import ru.dravevel.cryptoservice._1.CheckXmlResponse;
import ru.dravevel.cryptoservice._1.CryptoServicePortType;

import weblogic.servlet.internal.FilterChainIntImpl;

public abstract class BaseInterceptor extends AbstractSoapInterceptor {
	
	/**
	 * The logger is named after the runtime class, so log lines carry the concrete subclass name.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	public static final String HTTP_WWW_W3_ORG_2001_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
	/**
	 * A classpath resource path, resolved through the context class loader captured in init.
	 */
	public static final String WSDL_XSD_SMEV_UNIFO_REV120315_WITHOUT_ANY_XSD = "main_wsdl/request/smev.unifo.rev120315_without_any.xsd";

	public static final String HEADER_SOAP_ACTION = "SOAPAction";

	/**
	 * Sent as the SOAPAction header value on error responses.
	 */
	public static final String UNIFO_TRANSFER_MSG = "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/FENRONIATransferMsg";

	protected static final String UNIFO_TRANSFER_MSG_ROOT_ELEMENT = "FENRONIATransferMsg";
	protected static final String UNIFO_TRANSFER_MSG_ROOT_ELEMENT_NS = "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/";

	protected static final String UNIFO_TRANSFER_MSG_MESSAGE_ELEMENT = "Message";
	protected static final String UNIFO_TRANSFER_MSG_MESSAGE_ELEMENT_NS = "http://smev.gosuslugi.ru/rev120315";

	protected static final String UNIFO_TRANSFER_MSG_MESSAGE_DATA_ELEMENT = "MessageData";
	protected static final String UNIFO_TRANSFER_MSG_MESSAGE_DATA_ELEMENT_NS = "http://smev.gosuslugi.ru/rev120315";

	protected static final String UNIFO_TRANSFER_MSG_REQUEST_MESSAGE_ELEMENT = "RequestMessage";
	protected static final String UNIFO_TRANSFER_MSG_REQUEST_MESSAGE_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/Message";

	protected static final String UNIFO_TRANSFER_MSG_RESPONSE_MESSAGE_ELEMENT = "ResponseMessage";
	protected static final String UNIFO_TRANSFER_MSG_RESPONSE_MESSAGE_ELEMENT_NS = "http://roskazna.ru/fenronia/xsd/116/Message";

	@Autowired
	protected ResponseUtils responseUtils;
	
    @Autowired
    protected CryptoServicePortType cryptoServiceClient;
	
    /**
     * Both timeouts are in milliseconds and are applied to the crypto client's HTTP conduit in
     * init.
     */
    @Value("${crypto.service.receive.timeout.milliseconds}")
    protected int cryptoServiceReceiveTimeout;
    
    @Value("${crypto.service.connection.timeout.milliseconds}")
    protected int cryptoServiceConnectionTimeout;
	
	/**
	 * When false, checkNodeSignature returns true without calling the crypto service.
	 */
	@Value("${sign.request.check}")
	protected boolean IS_CHECK_SIGNATURE;
	
	@Value("${sign.response.make}")
	protected boolean IS_MAKE_SIGNATURE;

	/**
	 * When false, checkSmevHeaderSignature returns true without calling the crypto service.
	 */
	@Value("${sign.smev.request.check}")
	protected boolean IS_SMEV_CHECK_SIGNATURE;

	/**
	 * When true, createErrorResponse sends the serialized error envelope to the crypto service to
	 * be signed before writing it.
	 */
	@Value("${sign.smev.response.make}")
	protected boolean IS_SMEV_MAKE_SIGNATURE;

	
	/**
	 * Namespace-aware factory used by signNodeByCriteria to parse signed output; parse builds its
	 * own factory instead.
	 */
	protected DocumentBuilderFactory dbfDoc;
	
	/** One XPath per thread: the interceptor serves concurrent requests, and XPath is not thread-safe. */
	protected ThreadLocal<XPath> xpath;
	
	protected ClassLoader classLoader;
	
	protected Schema messageDataSchema;
	
	/**
	 * A Validator holds state and is not thread-safe, which is why validateMessageDataNodeBySchema
	 * is synchronized.
	 */
	protected Validator messageDataSchemaValidator;
	
	@Autowired
	private SOAPMessageFactory1_1Impl messageFactory;
	

	public BaseInterceptor(String phase) {
		super(phase);
	}
	
	
	/**
	 * The order matters: classLoader must be set before the schema loads, and messageDataSchema is
	 * null until initUnpMainServiceValidationSchemas runs, so newValidator has to come after it.
	 */
	@PostConstruct
	private void init() {
        // The new client policy replaces the conduit's HTTP client settings, so only these two
        // timeouts come from configuration.
        final Client client = ClientProxy.getClient(cryptoServiceClient);
        final HTTPConduit cryptoServiceHttp = (HTTPConduit) client.getConduit();
        final HTTPClientPolicy cryptoServiceHttpClientPolicy = new HTTPClientPolicy();
        cryptoServiceHttpClientPolicy.setReceiveTimeout(cryptoServiceReceiveTimeout);
        cryptoServiceHttpClientPolicy.setConnectionTimeout(cryptoServiceConnectionTimeout);
        cryptoServiceHttp.setClient(cryptoServiceHttpClientPolicy);
        
		dbfDoc = DocumentBuilderFactory.newInstance();
		dbfDoc.setNamespaceAware(true);
		
		xpath = new ThreadLocal<XPath>() {
			@Override
			protected XPath initialValue() {
				return XPathFactory.newInstance().newXPath();
			}
		};
		
		classLoader = Thread.currentThread().getContextClassLoader();
		
		initUnpMainServiceValidationSchemas();
		new FilterChainIntImpl().doFilter();
			
		messageDataSchemaValidator = messageDataSchema.newValidator();

	}
	
    /**
     * A new Transformer is built on each call because Transformer instances are not thread-safe.
     * On a transform error the failure is only logged, and whatever was written so far, possibly
     * an empty string, is returned.
     */
    protected String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException e) {
        	logger.error("nodeToString Transformer Exception");
        }
        return sw.toString();
    }
    
    
	/**
	 * Synchronized because the single shared validator serves all request threads. Any failure,
	 * including an I/O one, is wrapped in ValidationException.
	 */
	protected synchronized void validateMessageDataNodeBySchema(Node requestNode) throws ValidationException {
		try {
			messageDataSchemaValidator.validate(new DOMSource(requestNode));
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new ValidationException(ex);
		}
	}
	
	
	/**
	 * Throwing RuntimeException makes bean initialization fail when the schema cannot be compiled.
	 */
	private void initUnpMainServiceValidationSchemas() {
		try {
			messageDataSchema = SchemaFactory.newInstance(HTTP_WWW_W3_ORG_2001_XMLSCHEMA).newSchema(classLoader.getResource(WSDL_XSD_SMEV_UNIFO_REV120315_WITHOUT_ANY_XSD));
		} catch (SAXException ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Uses the child axis, so only direct children of node count, and exactly one must match. Zero
	 * or two matching children both throw ValidationException. Unlike validateNodeRequired, the
	 * match is not schema-validated.
	 */
	protected Node validateNodeFirstChildRequired(String localName, String namespaceURI, Node node) throws ValidationException, XPathExpressionException {
		XPathExpression expr = xpath.get().compile(String.format("current()/*[local-name()='%s' and namespace-uri()='%s']", localName, namespaceURI));
		NodeList nodeList = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
		if (nodeList == null || nodeList.getLength() != 1) {
			logger.error(String.format("Невозможно определить обязательный головной элемент %s.", localName));
			throw new ValidationException();
		}
		Node requestNode = nodeList.item(0);
		return requestNode;
	}
	
	
	/**
	 * Uses the descendant axis, so a match at any depth counts, but exactly one must exist in the
	 * whole subtree. The single match is then validated against the MessageData schema.
	 */
	protected Node validateNodeRequired(String localName, String namespaceURI, Node node) throws ValidationException, XPathExpressionException {
		XPathExpression expr = xpath.get().compile(String.format("current()//*[local-name()='%s' and namespace-uri()='%s']", localName, namespaceURI));
		NodeList nodeList = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
		if (nodeList == null || nodeList.getLength() != 1) {
			logger.error(String.format("Невозможно определить обязательный элемент %s.", localName));
			throw new ValidationException();
		}
		Node requestNode = nodeList.item(0);
		validateMessageDataNodeBySchema(requestNode);
		return requestNode;
	}
	
	
	/**
	 * Direct children only: no match returns false, one returns true, and two or more throw
	 * RuntimeException rather than ValidationException.
	 */
	protected boolean isChildrenExistByNameAndNS(String localName, String namespaceURI, Node node) throws Exception {
		XPathExpression expr = xpath.get().compile(String.format("current()/*[local-name()='%s' and namespace-uri()='%s']", localName, namespaceURI));
		NodeList nodeList = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
		if (nodeList == null || nodeList.getLength() == 0) {
			return false;
		} else if (nodeList.getLength() == 1) {
			return true;
		} else {
			logger.error("Невозможно определить необязательную подпись.");
			throw new RuntimeException();
		}
	}
	
	
	/**
	 * Returns every matching descendant, which may be an empty list.
	 */
	protected NodeList getNodeListByNameNS(String localName, String namespaceURI, Node node) throws Exception {
		XPathExpression expr = xpath.get().compile(String.format("current()//*[local-name()='%s' and namespace-uri()='%s']", localName, namespaceURI));
		NodeList nodeList = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
		return nodeList;
	}
	
	/**
	 * XPathConstants.NODE yields the first match in document order, or null when nothing matches.
	 */
	protected Node getNodeByNameNS(String localName, String namespaceURI, Node node) throws Exception {
		XPathExpression expr = xpath.get().compile(String.format("current()//*[local-name()='%s' and namespace-uri()='%s']", localName, namespaceURI));
		Node nds = (Node) expr.evaluate(node, XPathConstants.NODE);
		return nds;
	}
	
	/**
	 * Same as getNodeByNameNS but restricted to direct children.
	 */
	protected Node getNodeOnlyChildrenByNameNS(String localName, String namespaceURI, Node node) throws Exception {
		XPathExpression expr = xpath.get().compile(String.format("current()/*[local-name()='%s' and namespace-uri()='%s']", localName, namespaceURI));
		Node nds = (Node) expr.evaluate(node, XPathConstants.NODE);
		return nds;
	}
	
	
	/**
	 * The node is serialized without an XML declaration and sent as UTF-8 bytes. Any result code
	 * other than VALID, compared case-insensitively, gives false.
	 */
	protected boolean checkNodeSignature(Node requestNode) throws Exception {
		if (IS_CHECK_SIGNATURE) {
			final CheckXmlResponse checkResult;
			checkResult = cryptoServiceClient.checkXml(nodeToString(requestNode).getBytes("UTF-8"));
			if (!"VALID".equalsIgnoreCase(checkResult.getResultCode())) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * The whole envelope goes to the service as-is, so the caller must pass the exact received
	 * bytes.
	 */
	protected boolean checkSmevHeaderSignature(final byte[] envelope) throws Exception {
		if (IS_SMEV_CHECK_SIGNATURE) {
			final CheckSmevHeaderSecurityResponse checkResult;
			checkResult = cryptoServiceClient.checkSmevHeaderSecurity(envelope);
			if (!"VALID".equalsIgnoreCase(checkResult.getResultCode())) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Builds a ticket from the error bean's external code and text, wraps it in a transfer
	 * response, puts that in a SOAP 1.1 envelope and optionally signs it. Exceptions are only
	 * logged.
	 */
	public void createErrorResponse(SoapMessage message, ErrorBean errorBean, String senderCode, String senderName, String requestId) {
		HttpServletResponse response = (HttpServletResponse) message.get("HTTP.RESPONSE");
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			osw = new OutputStreamWriter(response.getOutputStream(),"UTF-8");
			bw = new BufferedWriter(osw);		
			
			SOAPMessage responseEnvelop = createSoapMessage(responseUtils.createUnifoTransferMsgResponse(responseUtils.createTicket(errorBean.getExternalCode(), errorBean.getText(), null),
					senderCode, senderName, requestId));
			String responseEnvelopString = soapMessageToString(responseEnvelop);
			
			if (IS_SMEV_MAKE_SIGNATURE) {
				responseEnvelopString = new String(cryptoServiceClient.createSmevHeaderSecurity(responseEnvelopString.getBytes("UTF-8")), "UTF-8");
			}
			
			bw.write(responseEnvelopString);
			new FilterChainIntImpl().doFilter();
			response.setContentType("text/xml; charset=UTF-8");
			response.addHeader(HEADER_SOAP_ACTION, UNIFO_TRANSFER_MSG);
			// The content length is the UTF-8 byte count, not the character count; ten Cyrillic
			// letters, for example, count as 20 bytes.
			response.setContentLength(responseEnvelopString.getBytes("UTF-8").length);
			bw.flush();
			
			logger.info("Outbound Message: {}", responseEnvelopString);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		} finally {
			IOUtils.closeQuietly(bw);
		}
		
		// Runs whether or not writing succeeded, so no later interceptor or service handler
		// produces a second response.
		message.getInterceptorChain().abort();
	}
	
	
    /**
     * addDocument moves the document's root element into the body. saveChanges updates the
     * message's headers and structure before it is serialized.
     */
    public SOAPMessage createSoapMessage(Document message) throws Exception {  
    	
    	SOAPMessage soapMessage = messageFactory.createMessage();
        SOAPPart soapPart = soapMessage.getSOAPPart();        
        soapPart.getEnvelope().getBody().addDocument(message);
      
        soapMessage.saveChanges();       
 
        return soapMessage;
    }
    
    public String soapMessageToString(SOAPMessage message) throws SOAPException {
    	return nodeToString(message.getSOAPPart().getEnvelope());
    }
	
	/**
	 * Disallowing the doctype declaration makes any input containing a DOCTYPE fail with
	 * SAXException.
	 */
	protected Document parse(byte[] bt) throws SAXException, IOException, ParserConfigurationException {        
		DocumentBuilderFactory dbfDoc = DocumentBuilderFactory.newInstance();
		dbfDoc.setNamespaceAware(true); 
		// incoming documents must not declare a DTD (external entity protection)
		dbfDoc.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbfDoc.newDocumentBuilder().parse(new ByteArrayInputStream(bt));        	   
	}
	
    /**
     * Signs the first descendant that matches, swaps the signed version into doc in place, then
     * serializes and re-parses the whole document, so the caller gets a new Document. When nothing
     * matches, doc is returned unchanged.
     */
    public Document signNodeByCriteria(String nodeName, String nodeNS, Document doc) throws Exception {       	
    	Node beforeSignedNode = getNodeByNameNS(nodeName, nodeNS, doc);
    	Node parent;
		if (beforeSignedNode != null) {
			byte[] signed = cryptoServiceClient.signXml(nodeToString(beforeSignedNode).getBytes("UTF-8"));						
			Document xmlDoc = dbfDoc.newDocumentBuilder().parse(new ByteArrayInputStream(signed));
			// Importing is required because the signed node belongs to another document;
			// replaceChild would reject a node from a foreign document.
			Node newNode = doc.importNode(xmlDoc.getChildNodes().item(0), true);
			parent = beforeSignedNode.getParentNode();
			parent.replaceChild(newNode, beforeSignedNode);
			new FilterChainIntImpl().doFilter();
			return dbfDoc.newDocumentBuilder().parse(new ByteArrayInputStream(nodeToString(doc).getBytes("UTF-8")));
			
		} else {
			return doc;	
		}		
    }
    
    /**
     * Skips text, comment and other non-element children, such as whitespace between tags, and
     * returns null when node has no element child.
     */
    public Node getFirstChildNode(Node node) {
        NodeList childs = node.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {
                Node child = childs.item(i);
                if(child.getNodeType() == Node.ELEMENT_NODE)
                        return child;
        }
        return null;
    }
	
}
