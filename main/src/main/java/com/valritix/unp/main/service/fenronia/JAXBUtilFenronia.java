/*
 * Converts JAXB objects to and from XML strings, DOM documents and files, using one injected
 * Marshaller and one injected Unmarshaller. Because these instances are shared, any schema,
 * encoding, fragment, formatting or event-handler setting a method applies stays on the marshaller
 * for the next call. stringToJaxbObject and fileNonRottToJaxbObject parse into a namespace-aware
 * DOM with external entities off, then unmarshal the root as the requested class. Several methods
 * log and rethrow. The handler-taking jaxbObjectToStrWithValidate and addJaxbToDebugLog log
 * failures and swallow them.
 */
package com.valritix.unp.main.service.fenronia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import weblogic.servlet.internal.FilterChainIntImpl;

@Component
public class JAXBUtilFenronia {

    @Autowired
    @Qualifier("unmarshallerFenronia")
    private Unmarshaller unmarshaller;

    @Autowired
    @Qualifier("marshallerFenronia")
    private Marshaller marshaller;

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Marshals in UTF-8 as a fragment, without an XML declaration, into a string. The schema is
     * cleared first, so a schema left by jaxbValidation or jaxbObjectToStrWithValidate does not
     * validate here.
     */
    public <T> String jaxbObjectToStr(JAXBElement<T> jaxObect) throws JAXBException, IOException {
        try {
            marshaller.setSchema(null);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            new FilterChainIntImpl().doFilter();
            StringWriter xout = new StringWriter();
            marshaller.marshal(jaxObect, xout);
            String xml = xout.toString();
            xout.close();
            return xml;
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Marshals into a fresh namespace-aware Document and returns it. Unlike jaxbObjectToStr, it
     * keeps whatever schema is currently set, so an earlier validating call still validates here.
     * Only JAXBException is logged.
     */
    public <T> Document jaxbObjectToDom(JAXBElement<T> jaxObect) throws JAXBException, IOException, ParserConfigurationException, TransformerException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document xmlDom = dbf.newDocumentBuilder().newDocument();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            marshaller.marshal(jaxObect, xmlDom);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            StringWriter sw = new StringWriter();
            transformer.transform(new DOMSource(xmlDom), new StreamResult(sw));
            return xmlDom;
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Sets the schema before marshalling (null turns validation off), and the schema stays set
     * afterwards. JAXB_FRAGMENT is not set here, so the XML declaration depends on the previous
     * call.
     */
    public <T> String jaxbObjectToStrWithValidate(JAXBElement<T> jaxObect, Schema schema) throws JAXBException, IOException {
        try {
            marshaller.setSchema(schema);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            StringWriter xout = new StringWriter();
            marshaller.marshal(jaxObect, xout);
            String xml = xout.toString();
            xout.close();
            return xml;
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The DefaultHandler discards the SAX output, so the only effect is schema validation. Whether
     * an error throws depends on the current event handler, which the handler-taking overload
     * replaces and never restores.
     */
    public <T> void jaxbValidation(JAXBElement<T> jaxObect, Schema schema) throws JAXBException {
        marshaller.setSchema(schema);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.marshal(jaxObect, new DefaultHandler());
    }

    /**
     * The caller's handler decides whether each schema event stops marshalling. Any exception is
     * logged and null is returned. The handler and schema remain on the shared marshaller.
     */
    public <T> String jaxbObjectToStrWithValidate(JAXBElement<T> jaxObect, Schema schema, ValidationEventHandler handler) {
        String xml = null;
        try {
            marshaller.setSchema(schema);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setEventHandler(handler);
            StringWriter xout = new StringWriter();
            marshaller.marshal(jaxObect, xout);
            xml = xout.toString();
            xout.close();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return xml;
    }

    /**
     * Encodes the string as UTF-8, parses it, and unmarshals the root element as clazz, returning
     * the JAXBElement's value. A null xml throws an unlogged NullPointerException.
     */
    public <T> T stringToJaxbObject(String xml, Class clazz) throws JAXBException, IOException, ParserConfigurationException, SAXException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // do not resolve external entities from incoming documents
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            Element element = doc.getDocumentElement();
            return (T) unmarshaller.unmarshal(element, clazz).getValue();
        } catch (JAXBException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (ParserConfigurationException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (SAXException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Logs the marshalled element at debug level after the comment, or after nothing when the
     * comment is null. Errors are logged, never thrown. This also clears the marshaller's schema
     * through jaxbObjectToStr.
     */
    public <T extends JAXBElement> void addJaxbToDebugLog(T response, String comment) {
        try {
            String responseString = jaxbObjectToStr(response);
            String currentComment = comment != null ? comment : "";
            logger.debug(currentComment + responseString);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Builds a new JAXBContext and unmarshaller for the named package on each call instead of
     * using the injected one. The bytes use the platform default charset.
     */
    public <T> T strToJaxbObject(String xml) throws JAXBException, IOException {
        JAXBContext jaxbContext;
        jaxbContext = JAXBContext.newInstance("com.valritix.ebpp.test.client.generated");
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        return (T) ((JAXBElement) unmarshaller.unmarshal(new ByteArrayInputStream(xml.getBytes()))).getValue();
    }

    /**
     * Writes the file in UTF-8 with indentation. JAXB_FORMATTED_OUTPUT stays true, so later string
     * output is indented too.
     */
    public <T> File jaxbObjectToFile(JAXBElement<T> jaxObect, String filePath) throws JAXBException, IOException {
        try {
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            File out = new File(filePath);
            marshaller.marshal(jaxObect, out);
            return out;
        } catch (JAXBException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Returns whatever unmarshal yields for the root, which may be a JAXBElement rather than its
     * value, cast unchecked to T.
     */
    public <T> T fileToJaxbObject(File xml, Class clazz) throws JAXBException, IOException {
        return (T) unmarshaller.unmarshal(xml);
    }

    /**
     * Unmarshalling the root element as clazz lets a root without a root-element declaration be
     * read, and the JAXBElement's value is returned.
     */
    public <T> T fileNonRottToJaxbObject(File xml, Class clazz) throws JAXBException, ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // do not resolve external entities from incoming documents
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(xml);
        Element element = doc.getDocumentElement();
        return (T) unmarshaller.unmarshal(element, clazz).getValue();
    }
}
