/*
 * JAXB value type for the header-check answer. Under XmlAccessType.FIELD, JAXB binds the
 * resultCode field itself, so the getter and setter play no part in marshalling.
 */
package ru.dravevel.cryptoservice._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer of {@link CryptoServicePortType#checkSmevHeaderSecurity}: resultCode is VALID when the
 * header signature holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckSmevHeaderSecurityResponse", namespace = "http://www.bss-s.ru/CryptoService/1.0")
public class CheckSmevHeaderSecurityResponse {

    protected String resultCode;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String value) {
        this.resultCode = value;
    }
}
