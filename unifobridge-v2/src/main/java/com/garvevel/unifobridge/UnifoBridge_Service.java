/*
 * JAX-WS client service that builds SOAP proxies for the unifoBridge service. A static initializer
 * parses a fixed local WSDL file URL once at class load and stores any parse failure instead of
 * throwing, so the class still loads. The no-argument constructor gets that URL through
 * __getWsdlLocation, which throws the stored failure if there is one. Each getUnifoBridgeSOAP call
 * asks the base Service for a proxy typed to UnifoBridge.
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

@WebServiceClient(name = "unifoBridge", 
                  wsdlLocation = "file:/var/lib/jenkins/jobs/RNIP-deploy/workspace/sources/unp-project/unp-bridge-service-client-jar/src/main/resources/bridge_wsdl/unifoBridge.wsdl",
                  targetNamespace = "http://www.garvevel.com/unifoBridge/") 
public class UnifoBridge_Service extends Service {

    private static final URL UNIFOBRIDGE_WSDL_LOCATION;
    private static final WebServiceException UNIFOBRIDGE_EXCEPTION;

    /**
     * The base Service looks up this service name in the WSDL, so it has to match the service
     * entry there.
     */
    private static final QName UNIFOBRIDGE_QNAME = new QName("http://www.garvevel.com/unifoBridge/", "unifoBridge");
    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/var/lib/jenkins/jobs/RNIP-deploy/workspace/sources/unp-project/unp-bridge-service-client-jar/src/main/resources/bridge_wsdl/unifoBridge.wsdl");
        } catch (MalformedURLException ex) {
            // Kept and rethrown when the default constructor is used
            e = new WebServiceException(ex);
        }
        // Final fields are set here, after the try, because each must be assigned exactly once;
        // exactly one of the two ends up non-null.
        UNIFOBRIDGE_WSDL_LOCATION = url;
        UNIFOBRIDGE_EXCEPTION = e;
    }

    /**
     * Callers supply their own WSDL location and service name, which skips the fixed path and any
     * stored error.
     */
    public UnifoBridge_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public UnifoBridge_Service() {
        super(__getWsdlLocation(), UNIFOBRIDGE_QNAME);
    }
    


    /**
     * 
     * @return
     *     returns UnifoBridge
     */
    @WebEndpoint(name = "unifoBridgeSOAP")
    public UnifoBridge getUnifoBridgeSOAP() {
        return super.getPort(new QName("http://www.garvevel.com/unifoBridge/", "unifoBridgeSOAP"), UnifoBridge.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns UnifoBridge
     */
    @WebEndpoint(name = "unifoBridgeSOAP")
    public UnifoBridge getUnifoBridgeSOAP(WebServiceFeature... features) {
        // Features are handed straight to the proxy; any not listed keep their defaults.
        return super.getPort(new QName("http://www.garvevel.com/unifoBridge/", "unifoBridgeSOAP"), UnifoBridge.class, features);
    }

    private static URL __getWsdlLocation() {
        if (UNIFOBRIDGE_EXCEPTION != null) {
            // The same exception instance is thrown on every call after a failed parse.
            throw UNIFOBRIDGE_EXCEPTION;
        }
        return UNIFOBRIDGE_WSDL_LOCATION;
    }

}
