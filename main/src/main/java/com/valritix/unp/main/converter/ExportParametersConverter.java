/*
 * Converts a list of parameters between the com.valritix.ebpp client types and the
 * ru.roskazna.fenronia common types. Each simple or complex parameter is mapped through the Dozer
 * mapper to its counterpart class and added to one result list. convert takes its direction from
 * the first element's package family and returns the filled list, so setMapper must have supplied
 * the mapper before convert runs.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.ComplexParameterType;
import com.valritix.ebpp.doc.transfer.client.ParameterType;
import com.valritix.ebpp.doc.transfer.client.SimpleParameterType;

import java.util.ArrayList;
import java.util.List;

import org.dozer.CustomConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

/**
 * Конвертирует список простых и составных параметров между типами ЕБПП и ГИС ГМП в обе стороны
 */

public class ExportParametersConverter implements MapperAware, CustomConverter{

    private Mapper mapper;

    /**
     * Direction is chosen by the first element only. com.valritix.ebpp parameters become ru.roskazna
     * ones and the reverse. Later elements are not checked for belonging to the same family.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object destination, Object source, Class<?> destClass, Class<?> sourceClass) {

        // A null or empty source returns null, and no empty list is created.
        if (source == null || CollectionUtils.isEmpty((List)source)) {
            return null;
        }

        List sourceCollection = (List)source;
        if (sourceCollection.get(0) instanceof ParameterType) {
            List<ParameterType> sourceColType = (List<ParameterType>) source;
            // A destination from Dozer is appended to rather than cleared, so its entries stay
            // ahead of the converted ones. It is treated as List<Object> without any type check.
            if (destination == null) {
                destination = new ArrayList<Object>();
            }
            // Elements that are neither simple nor complex are skipped, so three sources with one
            // other subtype give two new entries. A later element from the other family fails the
            // loop's implicit cast with ClassCastException.
            for (ParameterType paramEbpp : sourceColType) {
                if (paramEbpp instanceof SimpleParameterType) {
                    ((List<Object>) destination).add(mapper.map((SimpleParameterType) paramEbpp,
                            ru.roskazna.fenronia.xsd._116.common.SimpleParameterType.class));
                } else
                if (paramEbpp instanceof ComplexParameterType) {
                    ((List<Object>) destination).add(mapper.map((ComplexParameterType) paramEbpp,
                            ru.roskazna.fenronia.xsd._116.common.ComplexParameterType.class));
                }
            }
            return destination;
        } else if ( sourceCollection.get(0) instanceof ru.roskazna.fenronia.xsd._116.common.ParameterType ) {
            // This is the mirror branch: fenronia simple parameters map to the ebpp
            // SimpleParameterType and fenronia complex parameters to the ebpp
            // ComplexParameterType, using the same append rule.
            List<ru.roskazna.fenronia.xsd._116.common.ParameterType> sourceColType =
                                    (List<ru.roskazna.fenronia.xsd._116.common.ParameterType>) source;
            if (destination == null) {
                destination = new ArrayList<Object>();
            }
            for (ru.roskazna.fenronia.xsd._116.common.ParameterType paramFenronia : sourceColType) {
                if ( paramFenronia instanceof ru.roskazna.fenronia.xsd._116.common.SimpleParameterType ) {
                    ((List<Object>) destination).add(mapper.map
                            ((ru.roskazna.fenronia.xsd._116.common.SimpleParameterType) paramFenronia,
                                                                      SimpleParameterType.class ));
                } else
                if ( paramFenronia instanceof ru.roskazna.fenronia.xsd._116.common.ComplexParameterType ) {
                    ((List<Object>) destination).add(mapper.map
                            ((ru.roskazna.fenronia.xsd._116.common.ComplexParameterType) paramFenronia,
                                                                      ComplexParameterType.class));
                }
            }
            return destination;
        }
        // When the first element belongs to neither family, null is returned and the destination
        // is left untouched.
        return null;
    }

    /**
     * Dozer injects its mapper here because the class is MapperAware. Both branches of convert
     * depend on it.
     */
    @Override
    public void setMapper(Mapper mapper) {
        this.mapper = mapper;
    }

}
