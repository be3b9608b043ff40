/*
 * Builds a JAX-WS client for the unifoBridge SOAP service and hands out typed UnifoBridge port
 * proxies. A static block resolves the built-in WSDL URL once at class load. If that fails, the
 * error is stored rather than thrown, and only the no-argument constructor rethrows it. Callers
 * who pass their own WSDL URL are not affected.
 */
package com.garvevel.unifobridge;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "unifoBridge", targetNamespace = "http://www.garvevel.com/unifoBridge/", wsdlLocation = "file:/var/lib/jenkins/jobs/RNIP-release-minor/workspace/sources/target/checkout/sources/unp-project/unp-bridge-service-client-jar/src/main/resources/bridge_wsdl/unifoBridge.wsdl")
public class UnifoBridge_Service extends Service {

    private final static URL UNIFOBRIDGE_WSDL_LOCATION;
    private final static WebServiceException UNIFOBRIDGE_EXCEPTION;
    /**
     * Service name used by the no-argument constructor; it must match the service entry in the
     * WSDL.
     */
    private final static QName UNIFOBRIDGE_QNAME = new QName("http://www.garvevel.com/unifoBridge/", "unifoBridge");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL(
                    "file:/var/lib/jenkins/jobs/RNIP-release-minor/workspace/sources/target/checkout/sources/unp-project/unp-bridge-service-client-jar/src/main/resources/bridge_wsdl/unifoBridge.wsdl");
        } catch (MalformedURLException ex) {
            // Wrapping the error here keeps class initialization from failing; it surfaces later
            // through __getWsdlLocation.
            e = new WebServiceException(ex);
        }
        UNIFOBRIDGE_WSDL_LOCATION = url;
        UNIFOBRIDGE_EXCEPTION = e;
    }

    public UnifoBridge_Service() {
        super(__getWsdlLocation(), UNIFOBRIDGE_QNAME);
    }

    /**
     * Lets callers supply another WSDL copy and service name, bypassing the stored location and
     * any stored error.
     */
    public UnifoBridge_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "unifoBridgeSOAP")
    public UnifoBridge getUnifoBridgeSOAP() {
        // A new port QName is built on each call; it must name a port declared in the WSDL.
        return super.getPort(new QName("http://www.garvevel.com/unifoBridge/", "unifoBridgeSOAP"), UnifoBridge.class);
    }

    /**
     * @param features
     * A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     */
    @WebEndpoint(name = "unifoBridgeSOAP")
    public UnifoBridge getUnifoBridgeSOAP(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.garvevel.com/unifoBridge/", "unifoBridgeSOAP"), UnifoBridge.class,
                features);
    }

    // Rethrows the error from resolving the WSDL location, if there was one
    private static URL __getWsdlLocation() {
        if (UNIFOBRIDGE_EXCEPTION != null) {
            throw UNIFOBRIDGE_EXCEPTION;
        }
        return UNIFOBRIDGE_WSDL_LOCATION;
    }

}
