/*
 * Turns a list of AdditionalDataType name/value pairs into SimpleParameterType entries and appends
 * them to the list Dozer passes in as the destination field value. Each entry carries the source
 * name and a single ParamValueType holding the source value.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.ParamValueType;
import com.valritix.ebpp.doc.transfer.client.SimpleParameterType;

import java.util.ArrayList;
import java.util.List;

import org.dozer.CustomConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

import ru.roskazna.fenronia.xsd._116.common.AdditionalDataType;

/**
 * Конвертирует список элементов AdditionalData в список параметров SimpleParameterType
 */

public class AddDataToParametersConverter implements MapperAware, CustomConverter{
    private Mapper mapper;

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Object destinationFieldValue, Object source, Class<?> destClass, Class<?> sourceClass) {

        // A null or empty source returns null rather than an empty list.
        if (source == null || CollectionUtils.isEmpty((List) source)) {
            return null;
        }
        List sourceCollection = (List) source;
        List<SimpleParameterType> destination = (List) destinationFieldValue;
        // Only the first element's type is checked. A list whose first element is of another type
        // falls through to the final return null.
        if (sourceCollection.get(0) instanceof AdditionalDataType) {
            // A non-empty destination is reused, so new entries follow the ones already there. For
            // example, two existing parameters plus three source items give five.
            if (CollectionUtils.isEmpty(destination)) {
                destination = new ArrayList<SimpleParameterType>();
            }
            List<AdditionalDataType> sourceColType = (List<AdditionalDataType>) source;
            for(AdditionalDataType addData : sourceColType){
                SimpleParameterType simpleParameter = new SimpleParameterType();
                simpleParameter.setName(addData.getName());
                ParamValueType paramValue = new ParamValueType();
                paramValue.setData(addData.getValue());
                simpleParameter.getValue().add(paramValue);
                destination.add(simpleParameter);
            }
            return destination;
        }
        return null;
    }

    @Override
    public void setMapper(Mapper mapper) {
        this.mapper = mapper;
    }

}
