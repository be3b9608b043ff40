/*
 * Wraps one string field value in a SimpleParameterType named by the configured parameter and
 * appends it to the destination list for Dozer.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.ParamValueType;
import com.valritix.ebpp.doc.transfer.client.SimpleParameterType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dozer.ConfigurableCustomConverter;
import org.springframework.util.CollectionUtils;

/**
 * Конвертирует строку в параметр SimpleParameterType<br/>
 */

public class ParametersConverter implements ConfigurableCustomConverter{

    /**
     * Имя поля, в которое будем конвертировать
     */
    private String parameter;

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Object destinationFieldValue, Object sourceFieldValue, Class<?> destinationClass, Class<?> sourceClass) {
        String source = (String) sourceFieldValue;
        List<SimpleParameterType> destination = (List<SimpleParameterType>) destinationFieldValue;
        // Without a parameter name nothing is built and null is returned. The source is stored
        // unchecked, so a null or empty source still yields a parameter with null or empty data.
        if (!StringUtils.isBlank(parameter)) {
            // A non-empty destination is reused, so repeated conversions into one list accumulate
            // parameters.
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
     * Dozer passes the mapping's custom converter parameter here before it calls convert.
     */
    public void setParameter(String parameter){
        this.parameter =parameter;
    }
}
