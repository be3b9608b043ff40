package com.garvevel.unifobridge;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * SEI of the bridge (portType of bridge_wsdl/unifoBridge.wsdl), written by hand because a generator
 * would also rewrite the checked-in {@link UnifoBridge_Service}. Document/literal wrapped: the body
 * element transferRequest holds the unqualified children url, isFenroNia and the Base64 payload,
 * ReqSrc for a SOAP target (isFenroNia true) or source otherwise, as BridgeSOAPClient of delivery
 * sends them. The answer, transferRequestResponse/response, holds the target's answer as it came:
 * its XML (for a SOAP target the whole envelope) as child elements, or plain text.
 */
@WebService(targetNamespace = "http://www.garvevel.com/unifoBridge/", name = "unifoBridge")
public interface UnifoBridge {

    @WebMethod(action = "http://www.garvevel.com/unifoBridge/transferRequest")
    @WebResult(name = "response")
    Object transferRequest(@WebParam(name = "url") String url,
                           @WebParam(name = "isFenroNia") boolean isFenroNia,
                           @WebParam(name = "ReqSrc") byte[] reqSrc,
                           @WebParam(name = "source") byte[] source);
}
