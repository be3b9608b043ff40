/*
 * Dozer configurable converter that keeps a string field only when it fully matches the regular
 * expression given as the mapping parameter, and yields null otherwise; it is the inverse of the
 * not-pattern converter.
 */
package com.valritix.unp.main.converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dozer.ConfigurableCustomConverter;

public class StringPatternConverter implements ConfigurableCustomConverter {

    /**
     * The regular expression, set by Dozer from the mapping's parameter.
     */
    private String parameter;

    public Object convert(Object destinationFieldValue, Object sourceFieldValue,
             Class<?> destinationClass, Class<?> sourceClass) {
         String source = (String)sourceFieldValue;
         String destination = (String)destinationFieldValue;

         Pattern pattern = Pattern.compile(parameter);
         Matcher matcher = pattern.matcher(source);
         // The whole string must match: with "\d{3}", "123" is kept and "1234" becomes null.
         if (matcher.matches()) {
        destination = source;
       } else {
           destination = null;
       }
         return destination;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
