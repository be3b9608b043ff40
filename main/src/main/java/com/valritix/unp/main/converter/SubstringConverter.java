/*
 * Dozer configurable converter that cuts a string field to the maximum length given as the mapping
 * parameter, and maps blank input to null.
 */
package com.valritix.unp.main.converter;

import org.apache.commons.lang.StringUtils;
import org.dozer.ConfigurableCustomConverter;

public class SubstringConverter implements ConfigurableCustomConverter {

    private String parameter;

    public Object convert(Object destinationFieldValue, Object sourceFieldValue,
            Class<?> destinationClass, Class<?> sourceClass) {
        // The parameter is parsed on every call; a non-numeric value throws NumberFormatException.
        int length = Integer.valueOf(parameter);

        String source = (String) sourceFieldValue;
        String destination = (String) destinationFieldValue;

        // Null, empty and whitespace-only strings all become null, whatever the destination held.
        if (StringUtils.isNotBlank(source)) {
            // With length 5, "abc" is returned as is and "abcdefg" becomes "abcde".
            if (source.length() <= length) {
                return source;
            } else {
                destination = source.substring(0, length);
            }
        } else {
            destination = null;
        }
        return destination;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
