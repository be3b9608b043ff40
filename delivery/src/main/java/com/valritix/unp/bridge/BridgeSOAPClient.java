/*
 * Sends a payload to an external system through a bridge SOAP service. callBridge wraps a target
 * URL and a Base64-encoded source in a transferRequest envelope, POSTs it over HTTP to one
 * configured bridge endpoint, and parses the reply back into a SOAPMessage. The endpoint and
 * timeouts are static fields, read once when the class loads and shared by every instance. The
 * injected message factory both builds requests and rebuilds responses. nodeToString and
 * soapMessageToString are standalone helpers that render XML as text.
 */
package com.valritix.unp.bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.w3c.dom.Node;

@Service
public class BridgeSOAPClient {

    private static Logger logger = LoggerFactory.getLogger(BridgeSOAPClient.class);

    private static String bridgeUrl;

    /**
     * Both timeouts are in milliseconds, as URLConnection takes them. When parsing fails the
     * static block only logs, so the fields stay 0, which URLConnection treats as no timeout.
     */
    private static int bridgeConnectionTimeout;
    private static int bridgeRequestTimeout;

    /**
     * The Spring-WS factory's underlying SAAJ MessageFactory creates both outgoing requests and
     * parsed replies. It must be injected before callBridge runs.
     */
    @Autowired
    private SaajSoapMessageFactory messageFactory;

    static {
        try {
            bridgeUrl = PropertyUtil.getInstance().getProperty("bridge.service");

            // The assignments run in order, so a bad connect timeout also leaves the read timeout
            // at 0, while bridgeUrl has already been set.
            bridgeConnectionTimeout = Integer.parseInt(PropertyUtil.getInstance().getProperty("unifo.bridge.connectTimeout"));
            bridgeRequestTimeout = Integer.parseInt(PropertyUtil.getInstance().getProperty("unifo.bridge.readTimeout"));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public SOAPMessage callBridge(String externalSystemUrl, boolean isSOAP, String source)
        throws SOAPException, IOException {
		StringWriter writer = null;
		HttpURLConnection httpURLConnection = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			// Opening a URLConnection sends nothing yet. Network traffic starts only when the
			// output stream is requested below.
			httpURLConnection = createConnection(bridgeUrl, bridgeConnectionTimeout, bridgeRequestTimeout);

			SOAPMessage soapRequest = createSOAPRequest(externalSystemUrl, isSOAP, source);

			ByteArrayOutputStream requestByteStream = new ByteArrayOutputStream();

			String soapRequestText;

			try {
				// The request is serialized to UTF-8 text first so it can be logged, then encoded
				// back to bytes for sending.
				soapRequest.writeTo(requestByteStream);
				soapRequestText = requestByteStream.toString("UTF-8");
			}
			finally {
				requestByteStream.close();
			}

			logger.debug("BRIDGE SERVICE REQUEST: " + soapRequestText);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = soapRequestText.getBytes("UTF-8");
			bout.write(buffer);

			// Content-Length counts UTF-8 bytes, not characters; for example, "é" adds 2.
			httpURLConnection.setRequestProperty("Content-Length", String.valueOf(bout.toByteArray().length));
			httpURLConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			out = httpURLConnection.getOutputStream();
			out.write(bout.toByteArray());
			out.close();

			writer = new StringWriter();
			in = httpURLConnection.getInputStream();
			IOUtils.copy(in, writer, "UTF-8");

			String responseString = writer.toString();
			logger.debug("BRIDGE SERVICE RESPONSE: " + responseString);

			return createSoapMessageFromResponse(responseString.getBytes("UTF-8"));
		} finally {
			// closeQuietly skips nulls and swallows close errors. A failure before the streams
			// exist still reaches disconnect.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(writer);
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
    }

    /**
     * The cast only succeeds for http or https URLs. Any other scheme fails with
     * ClassCastException.
     */
    protected static HttpURLConnection createConnection(String origDestination, int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(origDestination);
        URLConnection connection = url.openConnection();
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        return (HttpURLConnection) connection;
    }

    private SOAPMessage createSOAPRequest(String externalSystemUrl, boolean isSOAP, String source) throws SOAPException {

        SOAPMessage soapMessage = messageFactory.getMessageFactory().createMessage();
        SOAPPart soapPart = soapMessage.getSOAPPart();

        // SOAP Envelope
        SOAPEnvelope envelope = soapPart.getEnvelope();
        envelope.addNamespaceDeclaration("bridge", "http://www.vendor.example/unifoBridge/");

        // SOAP Body
        SOAPBody soapBody = envelope.getBody();

        // Body layout: a transferRequest element in the bridge namespace, holding the target url,
        // a flag, and the payload.
        SOAPElement soapBodyElem = soapBody.addChildElement("transferRequest", "bridge");
        SOAPElement soapBodyElem1 = soapBodyElem.addChildElement("url");
        soapBodyElem1.addTextNode(externalSystemUrl);

        // The source payload is sent Base64-encoded, in "ReqSrc" for SOAP targets and in "source" otherwise
        try {
            if (isSOAP) {
                // The isFenroNia element carries isSOAP as the text true or false. For example, a
                // source of "abc" is sent as "YWJj".
                SOAPElement soapBodyElem3 = soapBodyElem.addChildElement("isFenroNia");
                soapBodyElem3.addTextNode("true");
                SOAPElement soapBodyElem4 = soapBodyElem.addChildElement("ReqSrc");
                soapBodyElem4.addTextNode(new String(Base64.encodeBase64(source.getBytes("UTF-8")), "UTF-8"));
            } else {
                SOAPElement soapBodyElem3 = soapBodyElem.addChildElement("isFenroNia");
                soapBodyElem3.addTextNode("false");
                SOAPElement soapBodyElem2 = soapBodyElem.addChildElement("source");
                soapBodyElem2.addTextNode(new String(Base64.encodeBase64(source.getBytes("UTF-8")), "UTF-8"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", "http://www.vendor.example/unifoBridge/transferRequest");

        // saveChanges commits the header and content edits before the message is written out.
        soapMessage.saveChanges();

        return soapMessage;
    }

    public static String soapMessageToString(SOAPMessage message) throws SOAPException {
        return nodeToString(message.getSOAPPart().getEnvelope());
    }


    /**
     * Renders any DOM node without an XML declaration. On a TransformerException it logs and
     * returns whatever text was written, possibly an empty string.
     */
    public static String nodeToString(Node node) {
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
     * Builds a fresh message from the same factory and sets the response bytes as its SOAP part
     * content, so the reply is read with the factory's SOAP version and settings.
     */
    protected SOAPMessage createSoapMessageFromResponse(byte[] message) throws SOAPException {
        SOAPMessage soapMessage = messageFactory.getMessageFactory().createMessage();
        SOAPPart soapPart = soapMessage.getSOAPPart();
        ByteArrayInputStream stream = new ByteArrayInputStream(message);
        StreamSource source = new StreamSource(stream);

        soapPart.setContent(source);
        return soapMessage;
    }
    
}
