package ru.dravevel.cryptoservice._1;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * SEI of the crypto service (portType of bss_sec_wsdl/CryptoService.wsdl), written by hand because a
 * generator would also rewrite the checked-in {@link CryptoService}. Document/literal bare: each
 * operation sends one element and answers one element; byte arrays travel as xs:base64Binary.
 */
@WebService(targetNamespace = "http://www.bss-s.ru/CryptoService/1.0", name = "CryptoServicePortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CryptoServicePortType {

    @WebMethod
    @WebResult(name = "checkXmlResponse")
    CheckXmlResponse checkXml(@WebParam(name = "checkXmlRequest") byte[] data);

    @WebMethod
    @WebResult(name = "checkSmevHeaderSecurityResponse")
    CheckSmevHeaderSecurityResponse checkSmevHeaderSecurity(@WebParam(name = "checkSmevHeaderSecurityRequest") byte[] data);

    @WebMethod
    @WebResult(name = "createSmevHeaderSecurityResponse")
    byte[] createSmevHeaderSecurity(@WebParam(name = "createSmevHeaderSecurityRequest") byte[] data);

    @WebMethod
    @WebResult(name = "signXmlResponse")
    byte[] signXml(@WebParam(name = "signXmlRequest") byte[] data);

    @WebMethod
    @WebResult(name = "signXmlTagResponse")
    byte[] signXmlTag(@WebParam(name = "signXmlTagRequest") SignXmlTagRequest request);
}
