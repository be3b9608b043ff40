/*
 * JAXB value type for the whole-document check answer. XmlAccessType.FIELD makes JAXB read and
 * write the protected field directly, so the accessors serve Java callers only.
 */
package ru.dravevel.cryptoservice._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer of {@link CryptoServicePortType#checkXml}: resultCode is VALID when the signature holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckXmlResponse", namespace = "http://www.bss-s.ru/CryptoService/1.0")
public class CheckXmlResponse {

    /**
     * Stays null when the answer element carries no result code.
     */
    protected String resultCode;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String value) {
        this.resultCode = value;
    }
}
