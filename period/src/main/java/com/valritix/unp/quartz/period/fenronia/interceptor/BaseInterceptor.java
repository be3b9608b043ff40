package com.valritix.unp.quartz.period.fenronia.interceptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.dravevel.cryptoservice._1.CryptoServicePortType;

/**
 * Base of the outgoing interceptor of the FENRONIA client: the crypto-service client and the DOM helpers.
 * It does not extend main's interceptor base, which also needs that service's ResponseUtils and SAAJ
 * factory beans, its signature switches and its validation schema at start.
 */
public abstract class BaseInterceptor extends AbstractSoapInterceptor {

    /** Named after the concrete subclass. */
    protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
    protected CryptoServicePortType cryptoServiceClient;

    public BaseInterceptor(String phase) {
        super(phase);
    }

    /**
     * Serialises the node without XML declaration; on a transform failure the error is logged and what was
     * written so far is returned.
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

    /** Parses namespace-aware; a document declaring a DTD is refused. */
    protected Document parse(byte[] bt) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bt));
    }
}
