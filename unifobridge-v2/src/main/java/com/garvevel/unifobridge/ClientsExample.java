package com.garvevel.unifobridge;

import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingProvider;

import org.w3c.dom.Node;

import ru.dravevel.cryptoservice._1.CryptoService;
import ru.dravevel.cryptoservice._1.CryptoServicePortType;

/**
 * Example of the client libraries: the bridge client of this module and the crypto client of cryptoservice, each created
 * through its two-argument constructor. The bridge forwards a checkXml request to the crypto service and returns
 * its answer; the crypto client signs a document and checks it, then checks it altered.
 * Run (bridge and crypto stand-ins started): {@code mvn -q -f unifobridge-v2/pom.xml compile exec:java}; the
 * arguments, if given, are the bridge and the crypto service addresses.
 */
public class ClientsExample {

    public static void main(String[] args) throws Exception {
        String bridgeAddress = args.length > 0 ? args[0] : "http://localhost:8095/unifoBridge";
        String cryptoAddress = args.length > 1 ? args[1] : "http://localhost:8093/CryptoService";

        UnifoBridge bridge = new UnifoBridge_Service(ClientsExample.class.getResource("/bridge_wsdl/unifoBridge.wsdl"),
                new QName("http://www.garvevel.com/unifoBridge/", "unifoBridge")).getUnifoBridgeSOAP();
        ((BindingProvider) bridge).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, bridgeAddress);
        String checkRequest = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<c:checkXmlRequest xmlns:c=\"http://www.bss-s.ru/CryptoService/1.0\">"
                + Base64.getEncoder().encodeToString("<doc>unsigned</doc>".getBytes(StandardCharsets.UTF_8))
                + "</c:checkXmlRequest></soap:Body></soap:Envelope>";
        Object answer = bridge.transferRequest(cryptoAddress, false, null, checkRequest.getBytes(StandardCharsets.UTF_8));
        System.out.println("Bridge: " + (answer instanceof Node ? toString((Node) answer) : answer));

        CryptoServicePortType crypto = new CryptoService(new URL(cryptoAddress + "?wsdl"),
                new QName("http://www.bss-s.ru/CryptoService/1.0", "CryptoService")).getCryptoServicePort();
        String signed = new String(crypto.signXml("<doc>payment 100</doc>".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        System.out.println("Crypto, signed: " + crypto.checkXml(signed.getBytes(StandardCharsets.UTF_8)).getResultCode());
        String altered = signed.replace("payment 100", "payment 900");
        System.out.println("Crypto, altered: " + crypto.checkXml(altered.getBytes(StandardCharsets.UTF_8)).getResultCode());
    }

    private static String toString(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }
}
