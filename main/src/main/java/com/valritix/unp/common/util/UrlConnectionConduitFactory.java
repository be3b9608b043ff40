package com.valritix.unp.common.util;

import java.io.IOException;

import org.apache.cxf.Bus;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPConduitFactory;
import org.apache.cxf.transport.http.HTTPTransportFactory;
import org.apache.cxf.transport.http.URLConnectionHTTPConduit;
import org.apache.cxf.ws.addressing.EndpointReferenceType;

/**
 * Gives the CXF clients of a Spring context (a bean of this class) the HttpURLConnection transport. CXF 3.6 would
 * otherwise use the JDK HttpClient, whose receive timeout is an HttpTimeoutException; the operations tell a timeout
 * of an outside service by its SocketTimeoutException, which HttpURLConnection throws.
 */
public class UrlConnectionConduitFactory implements HTTPConduitFactory {

    @Override
    public HTTPConduit createConduit(HTTPTransportFactory factory, Bus bus, EndpointInfo endpointInfo,
                                     EndpointReferenceType target) throws IOException {
        return new URLConnectionHTTPConduit(bus, endpointInfo, target);
    }
}
