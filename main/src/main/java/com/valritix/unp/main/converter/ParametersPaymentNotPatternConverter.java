/*
 * Wraps a string field value in a SimpleParameterType named by the configured parameter, but only
 * when the string does not fully match one fixed 25-character pattern. The new entry is appended
 * to the destination list. The companion converter keeps exactly the opposite strings.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.ParamValueType;
import com.valritix.ebpp.doc.transfer.client.SimpleParameterType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dozer.ConfigurableCustomConverter;
import org.springframework.util.CollectionUtils;

/**
 * Конвертирует строку в параметр SimpleParameterType c условием, что строка не соответствует паттерну ЛС<br/>
 */

public class ParametersPaymentNotPatternConverter implements ConfigurableCustomConverter {

    /**
     * Имя поля, в которое будем конвертировать
     */
    private String parameter;

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Object destinationFieldValue, Object sourceFieldValue,
                          Class<?> destinationClass, Class<?> sourceClass) {
        String source = (String) sourceFieldValue;
        // The pattern is two digits from 01–15, 21, 22 or 24–26, then 20 Latin or Cyrillic letters
        // or digits, then 3 digits. It is compiled anew on each call.
        Pattern pattern = Pattern.compile("((0[1-9])|(1[0-5])|(2[12456]))[0-9a-zA-Zа-яА-Я]{20}\\d{3}");
        // Source must be non-null, because the matcher is built before any other check and a null
        // source throws NullPointerException here.
        Matcher matcher = pattern.matcher(source);
        List<SimpleParameterType> destination = (List<SimpleParameterType>) destinationFieldValue;
        // matches() tests the whole string. For example, a 24-character string never matches and
        // is converted, while a matching one or a blank parameter name gives null.
        if ( !StringUtils.isBlank(parameter) && !matcher.matches() ) {
            // A non-empty destination is reused, so the new parameter is appended after the
            // existing ones.
            if (CollectionUtils.isEmpty(destination)) {
                destination = new ArrayList<SimpleParameterType>();
            }
            SimpleParameterType paramSimple = new SimpleParameterType();
            paramSimple.setName(parameter);
            ParamValueType paramValue = new ParamValueType();
            paramValue.setData(source);
            paramSimple.getValue().add(paramValue);
            destination.add(paramSimple);
            return destination;
        } else
            return null;
    }

    /**
     * Dozer supplies the parameter name from the mapping configuration before it calls convert.
     */
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
