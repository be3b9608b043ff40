/*
 * Converts a single fenronia AdditionalDataType to and from a list of client TraitType by passing
 * each element to the injected Dozer mapper. Going out, the list holds one entry; coming back,
 * only its first entry is read. setMapper must run before either conversion.
 */
package com.valritix.unp.main.converter.catalog;

import com.valritix.ebpp.doc.catalog.client.TraitType;

import java.util.ArrayList;
import java.util.List;

import org.dozer.DozerConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

import ru.roskazna.fenronia.xsd._116.common.AdditionalDataType;

public class AdditionalDataConverter extends DozerConverter<AdditionalDataType, List<TraitType>> implements MapperAware {

	private Mapper mapper;
	
	public AdditionalDataConverter() {
		// The raw Class cast stands in for List<TraitType>.class, which Java cannot express
		// because generic types are erased at runtime.
		super(AdditionalDataType.class, (Class) List.class);
	}
	
	@Override
	public AdditionalDataType convertFrom(List<TraitType> source, AdditionalDataType destination) {
		if(!CollectionUtils.isEmpty(source)){
			destination = mapper.map(source.iterator().next(), AdditionalDataType.class);
			return destination;
		}
		return null;
	}

	@Override
	public List<TraitType> convertTo(AdditionalDataType source, List<TraitType> destination) {
		if(source!=null){
			destination = new ArrayList<TraitType>();
			destination.add(mapper.map(source, TraitType.class));
			return destination;
		}
		return null;
	}

	@Override
	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
	}
}
