/*
 * Converts one fenronia AdditionalDataType to and from a list of client trait groups through the
 * injected Dozer mapper. Going out, the data becomes the only trait in the only group. Coming
 * back, only the first trait of the first group is read and the rest are dropped.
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

public class ServiceAddDataConverter extends DozerConverter<AdditionalDataType, List<com.valritix.ebpp.doc.catalog.client.AdditionalDataType.TraitGroup>> implements MapperAware {

	private Mapper mapper;
	
	public ServiceAddDataConverter() {
		super(AdditionalDataType.class, (Class) List.class);
	}
	
	@Override
	public AdditionalDataType convertFrom(List<com.valritix.ebpp.doc.catalog.client.AdditionalDataType.TraitGroup> source, AdditionalDataType destination) {
		if(!CollectionUtils.isEmpty(source)){
			// If the first group is empty the result is null, even when later groups hold traits.
			List<TraitType> traits = source.get(0).getTrait();
			if(!CollectionUtils.isEmpty(traits)){
				destination = mapper.map(traits.get(0), AdditionalDataType.class);
				return destination;	
			}			
		}
		return null;
	}

	@Override
	public List<com.valritix.ebpp.doc.catalog.client.AdditionalDataType.TraitGroup> convertTo(AdditionalDataType source, List<com.valritix.ebpp.doc.catalog.client.AdditionalDataType.TraitGroup> destination) {
		if(source!=null){
			// The group is added to the list before its trait is filled. Both refer to the same
			// object, so the list sees the later changes.
			destination = new ArrayList<com.valritix.ebpp.doc.catalog.client.AdditionalDataType.TraitGroup>();
			com.valritix.ebpp.doc.catalog.client.AdditionalDataType.TraitGroup traitGroup = new com.valritix.ebpp.doc.catalog.client.AdditionalDataType.TraitGroup();
			destination.add(traitGroup);
			traitGroup.getTrait().add(mapper.map(source, TraitType.class));
			// The group name is copied from the trait just mapped, so a trait without a name
			// leaves the group unnamed too.
			traitGroup.setName(traitGroup.getTrait().get(0).getName());	//Значение атрибута name элемента trait
			return destination;
		}
		return null;
	}

	@Override
	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
	}
}
