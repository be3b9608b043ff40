/*
 * Dozer configurable converter that drops a string field when it fully matches the regular
 * expression given as the mapping parameter, and otherwise passes the string through unchanged.
 */
package com.valritix.unp.main.converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dozer.ConfigurableCustomConverter;

public class StringNotPatternConverter implements ConfigurableCustomConverter {

    /**
     * The regular expression, set by Dozer from the mapping's parameter.
     */
    private String parameter;

    public Object convert(Object destinationFieldValue, Object sourceFieldValue,
             Class<?> destinationClass, Class<?> sourceClass) {
         String source = (String)sourceFieldValue;
         String destination = (String)destinationFieldValue;

         // The pattern is compiled again on every call.
         Pattern pattern = Pattern.compile(parameter);
         Matcher matcher = pattern.matcher(source);
         // matches() requires the whole string to match: with "0+", "000" becomes null but "0001"
         // is kept.
         if (matcher.matches()) {
        destination = null;
       } else {
           destination = source;
       }
         return destination;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
