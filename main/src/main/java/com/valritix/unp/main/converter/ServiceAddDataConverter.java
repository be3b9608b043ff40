/*
 * Dozer converter between a Fenronia AdditionalDataType and an EBPP list of trait groups, with
 * field mapping delegated to the injected Mapper. convertTo wraps the single mapped trait in one
 * new group named after that trait. convertFrom reads back only the first trait of the first
 * group, so further groups and traits are dropped. setMapper must be called before either
 * conversion.
 */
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
 * Класс конвертор приведения List<AdditionalDataType.TraitGroup> к AdditionalDataType
 * и обратно
 * 
 *
 */
public class ServiceAddDataConverter
        extends DozerConverter<AdditionalDataType, List<com.valritix.ebpp.doc.transfer.client.AdditionalDataType.TraitGroup>>
        implements MapperAware {

    /**
     * Supplied by Dozer through MapperAware; null until setMapper runs.
     */
    private Mapper mapper;
    
    public ServiceAddDataConverter() {
        // Java has no class literal for a parameterised List, so the raw class is cast and element
        // types go unchecked.
        super(AdditionalDataType.class, (Class) List.class);
    }

    @Override
    public AdditionalDataType convertFrom(List<com.valritix.ebpp.doc.transfer.client.AdditionalDataType.TraitGroup> source,
            AdditionalDataType destination) {
        if (!CollectionUtils.isEmpty(source)) {
            List<TraitType> traits = source.get(0).getTrait();
            if (!CollectionUtils.isEmpty(traits)) {
                // The passed destination is ignored; the mapper creates a fresh object from the
                // first trait.
                destination = mapper.map(traits.get(0), AdditionalDataType.class);
                return destination;
            }
        }
        // Null is returned for a null or empty list or an empty first group.
        return null;
    }

    @Override
    public List<com.valritix.ebpp.doc.transfer.client.AdditionalDataType.TraitGroup> convertTo(AdditionalDataType source,
            List<com.valritix.ebpp.doc.transfer.client.AdditionalDataType.TraitGroup> destination) {
        if (source != null) {
            destination = new ArrayList<com.valritix.ebpp.doc.transfer.client.AdditionalDataType.TraitGroup>();
            com.valritix.ebpp.doc.transfer.client.AdditionalDataType.TraitGroup traitGroup =
                    new com.valritix.ebpp.doc.transfer.client.AdditionalDataType.TraitGroup();
            destination.add(traitGroup);

            traitGroup.getTrait().add(mapper.map(source, TraitType.class));
            // The result always holds exactly one group, named after its only trait.
            traitGroup.setName(traitGroup.getTrait().get(0).getName());
            return destination;
        }
        return null;
    }

    public void setMapper(Mapper mapper) {
        this.mapper = mapper;
    }
}
