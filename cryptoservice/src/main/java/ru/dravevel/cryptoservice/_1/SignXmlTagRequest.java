/*
 * JAXB input type for tag signing. propOrder fixes the XML child order to method, then base64Data.
 * Any field added later must also be listed in propOrder, or JAXB rejects the class.
 */
package ru.dravevel.cryptoservice._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Input of {@link CryptoServicePortType#signXmlTag}: the signing method (e.g. "xades_t") and the
 * XML to sign (base64Data, xs:base64Binary).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignXmlTagRequest", namespace = "http://www.bss-s.ru/CryptoService/1.0",
        propOrder = {"method", "base64Data"})
public class SignXmlTagRequest {

    protected String method;
    // JAXB maps byte[] to xs:base64Binary, so callers hand over the raw XML bytes and the encoding
    // happens on the wire.
    protected byte[] base64Data;

    public String getMethod() {
        return method;
    }

    public void setMethod(String value) {
        this.method = value;
    }

    public byte[] getBase64Data() {
        return base64Data;
    }

    public void setBase64Data(byte[] value) {
        this.base64Data = value;
    }
}
