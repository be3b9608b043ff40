/*
 * Converts lists of service parameter descriptions between EBPP and Fenronia catalog types in
 * either direction. The runtime type of the first element picks the direction. Each simple or
 * complex parameter is mapped on its own through the injected Mapper to its counterpart class, and
 * elements of other subtypes are skipped. Results are appended to the destination list passed in,
 * or to a new list when none is given.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.DescriptionComplexParameter;
import com.valritix.ebpp.doc.transfer.client.DescriptionParameterType;
import com.valritix.ebpp.doc.transfer.client.DescriptionSimpleParameter;

import java.util.ArrayList;
import java.util.List;

import org.dozer.CustomConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

/**
 * Класс конвертор для маппирования
 * параметров услуги из ЭБПП в ГИС и обратно
 *
 */
public class ServicePaymentParametersConverter implements MapperAware, CustomConverter {

    /**
     * Injected through setMapper; must be set before convert is called.
     */
    private Mapper mapper;

    public Object convert(Object destination, Object source,
                          Class<?> destClass, Class<?> sourceClass) {
        // Null or empty input gives null; a source that is not a List throws ClassCastException at
        // this cast.
        if (source == null || CollectionUtils.isEmpty((List<?>) source)) {
            return null;
        }

        // Only the first element is inspected to choose the direction.
        List<?> sourceCollection = (List<?>)source;

        //Из ЭБПП конвертируется в ГИС
        if (sourceCollection.get(0) instanceof DescriptionParameterType) {
            List<DescriptionParameterType> sourceColType = (List<DescriptionParameterType>) source;
            // An existing destination list is appended to, not cleared, so entries already in it
            // remain ahead of the new ones.
            if (destination == null) {
                destination = new ArrayList<DescriptionParameterType>();
            }
            // Source order is kept, e.g. [simple, complex] yields [catalog simple, catalog
            // complex].
            for (DescriptionParameterType paramEbpp : sourceColType) {
                if (paramEbpp instanceof DescriptionSimpleParameter) {
                    ((List) destination).add(mapper.map((DescriptionSimpleParameter) paramEbpp,
                            ru.roskazna.fenronia.xsd._116.catalog.DescriptionSimpleParameter.class));
                } else if (paramEbpp instanceof DescriptionComplexParameter) {
                    ((List) destination).add(mapper.map((DescriptionComplexParameter) paramEbpp,
                            ru.roskazna.fenronia.xsd._116.catalog.DescriptionComplexParameter.class));
                }
            }
            return destination;
            //Из ГИС в ЭБПП
        } else if (sourceCollection.get(0) instanceof ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType) {
            List<ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType> sourceColType =
                    (List<ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType>) source;
            // The element type given here is erased at runtime, so the list simply holds whatever
            // EBPP objects are appended.
            if (destination == null) {
                destination = new ArrayList<DescriptionParameterType>();
            }
            for (ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType paramFenronia : sourceColType) {
                if (paramFenronia instanceof ru.roskazna.fenronia.xsd._116.catalog.DescriptionSimpleParameter) {
                    ((List) destination).add(mapper.map((ru.roskazna.fenronia.xsd._116.catalog.DescriptionSimpleParameter) paramFenronia,
                            DescriptionSimpleParameter.class));
                } else if (paramFenronia instanceof ru.roskazna.fenronia.xsd._116.catalog.DescriptionComplexParameter) {
                    ((List) destination).add(mapper.map((ru.roskazna.fenronia.xsd._116.catalog.DescriptionComplexParameter) paramFenronia,
                            DescriptionComplexParameter.class));
                }
            }
            return destination;
        }
        // Reached when the first element matches neither family, e.g. a list of strings or a list
        // whose first element is null.
        return null;
    }

    public void setMapper(Mapper mapper) {
        this.mapper = mapper;
    }
}
