/*
 * Converts between a decimal String and BigInteger for Dozer, mapping null numbers and null or
 * blank strings to null.
 */
package com.valritix.unp.main.converter;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerConverter;

/**
 * Конвертер, работающий с числом BigInteger
 *
 */

public class BigIntegerConverter extends DozerConverter<String, BigInteger> {

    public BigIntegerConverter(){
        super(String.class, BigInteger.class);
    }

    @Override
    public String convertFrom(BigInteger source, String oldValue) {
        return (source != null ? String.valueOf(source) : null);
    }

    @Override
    public BigInteger convertTo(String source, BigInteger target) {
        // Whitespace-only text counts as blank; any other non-numeric text makes the BigInteger
        // constructor throw NumberFormatException.
        return StringUtils.isNotBlank(source) ? new BigInteger(source) : null;
    }

}
