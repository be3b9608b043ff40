package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.TraitType;

import java.util.ArrayList;
import java.util.List;

import org.dozer.DozerConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

import ru.roskazna.fenronia.xsd._116.common.AdditionalDataType;

/**
 * Конвертирует AdditionalDataType в список TraitType и наоборот
 */

public class AdditionalDataConverter extends DozerConverter<AdditionalDataType, List<TraitType>> implements MapperAware {

    private Mapper mapper;

    @SuppressWarnings("unchecked")
    public AdditionalDataConverter(){
        // A class literal cannot carry the List<TraitType> type argument, so the raw List class is
        // passed.
        super(AdditionalDataType.class, (Class) List.class);
    }

    /**
     * конвертирует первый экземпляр TraitType из списка в AdditionalDataType
     * @param source исходный объект конвертации
     * @param destination
     * @return слинкованный AdditionalDataType
     */
    @Override
    public AdditionalDataType convertFrom(List<TraitType> source, AdditionalDataType destination) {
        // Only the first TraitType is mapped; further entries are dropped and the passed
        // destination is ignored. The mapper must already be injected through setMapper.
        if (!CollectionUtils.isEmpty(source)) {
            destination = mapper.map(source.iterator().next(), AdditionalDataType.class);
            return destination;
        } else
            return null;
    }

    /**
     * конвертирует AdditionalDataType в список TraitType
     * @param source исходный объект конвертации
     * @param destination
     * @return приведеный к виду TraitType
     */
    @Override
    public List<TraitType> convertTo(AdditionalDataType source, List<TraitType> destination) {
        if (source != null) {
            // This always builds a fresh one-element list, and any existing destination list is
            // discarded.
            destination = new ArrayList<TraitType>();
            destination.add(mapper.map(source, TraitType.class));
            return destination;
        } else
            return null;
    }

    @Override
    public void setMapper(Mapper mapper) {
        this.mapper = mapper;
    }
}
