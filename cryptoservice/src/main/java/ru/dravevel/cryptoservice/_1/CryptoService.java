/*
 * Acts as a JAX-WS client entry point for a crypto web service. A static block turns a fixed file
 * WSDL path into a URL once at class load, keeping either the URL or a wrapped parse error. The
 * no-argument constructor builds the Service from that location, while the other constructor takes
 * a caller's WSDL URL and service name. Both port getters then ask the base Service for a typed
 * proxy bound to the same port name, one of them also passing features.
 */
package ru.dravevel.cryptoservice._1;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "CryptoService",
                  wsdlLocation = "file:/var/lib/jenkins/jobs/RNIP-release-minor/workspace/sources/target/checkout/sources/unp-project/unp-bss-security-ws-client-jar/src/main/resources/bss_sec_wsdl/CryptoService.wsdl",
                  targetNamespace = "http://www.bss-s.ru/CryptoService/1.0")
public class CryptoService extends Service {

    private final static URL CRYPTOSERVICE_WSDL_LOCATION;
    /**
     * Set only when the URL string fails to parse; the static block assigns each of the two finals
     * exactly once, whether or not parsing succeeds.
     */
    private final static WebServiceException CRYPTOSERVICE_EXCEPTION;

    private final static QName CRYPTOSERVICE_QNAME = new QName("http://www.bss-s.ru/CryptoService/1.0", "CryptoService");
    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/var/lib/jenkins/jobs/RNIP-release-minor/workspace/sources/target/checkout/sources/unp-project/unp-bss-security-ws-client-jar/src/main/resources/bss_sec_wsdl/CryptoService.wsdl");
        } catch (MalformedURLException ex) {
            // The error is stored rather than thrown, so class loading still succeeds and the
            // two-argument constructor stays usable; only the no-argument constructor raises it.
            e = new WebServiceException(ex);
        }
        CRYPTOSERVICE_WSDL_LOCATION = url;
        CRYPTOSERVICE_EXCEPTION = e;
    }

    public CryptoService() {
        // Throws the stored WebServiceException before the base constructor runs if the built-in
        // URL could not be formed.
        super(__getWsdlLocation(), CRYPTOSERVICE_QNAME);
    }

    public CryptoService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     *
     * @return
     *     returns CryptoServicePortType
     */
    @WebEndpoint(name = "CryptoServicePort")
    public CryptoServicePortType getCryptoServicePort() {
        return super.getPort(new QName("http://www.bss-s.ru/CryptoService/1.0", "CryptoServicePort"),
                CryptoServicePortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CryptoServicePortType
     */
    @WebEndpoint(name = "CryptoServicePort")
    public CryptoServicePortType getCryptoServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.bss-s.ru/CryptoService/1.0", "CryptoServicePort"),
                CryptoServicePortType.class, features);
    }

    // Rethrows the error from resolving the built-in WSDL location, if any
    private static URL __getWsdlLocation() {
        if (CRYPTOSERVICE_EXCEPTION != null) {
            throw CRYPTOSERVICE_EXCEPTION;
        }
        return CRYPTOSERVICE_WSDL_LOCATION;
    }

}
