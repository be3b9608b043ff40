/*
 * Translates lists of description parameters between client and fenronia catalog types. Each
 * simple or complex element goes through the injected Dozer mapper to its counterpart class, and
 * the results are collected in one list.
 */
package com.valritix.unp.main.converter.catalog;

import com.valritix.ebpp.doc.catalog.client.DescriptionComplexParameter;
import com.valritix.ebpp.doc.catalog.client.DescriptionParameterType;
import com.valritix.ebpp.doc.catalog.client.DescriptionSimpleParameter;

import java.util.ArrayList;
import java.util.List;

import org.dozer.CustomConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

/**
 * Converts description-parameter lists either way between client and fenronia catalog types. The
 * direction comes from the first element's runtime type; destClass and sourceClass are not
 * consulted.
 */
public class ServicePaymentParametersConverter implements MapperAware, CustomConverter {

	/**
	 * Injected through setMapper. Every element conversion goes through it, so it must be set
	 * before convert is called.
	 */
	private Mapper mapper;

	@Override	
	public Object convert(Object destination, Object source,
			Class<?> destClass, Class<?> sourceClass) {

		// A null or empty source converts to null rather than to an empty list.
		if(source==null || CollectionUtils.isEmpty((List)source)){
			return null;
		}
		
		List sourceCollection = ((List) source);
		if(sourceCollection.get(0) instanceof DescriptionParameterType){
			List<DescriptionParameterType> sourceColType = ((List<DescriptionParameterType>) source);
			
			// A caller-supplied destination list is appended to, not cleared, so entries already
			// present stay in front of the converted ones.
			if(destination==null){
				destination = new ArrayList<ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType>();
			}				
			// Only DescriptionSimpleParameter and DescriptionComplexParameter elements are mapped,
			// and any other subtype is skipped. Three inputs that include one unknown subtype give
			// a two-element result.
			for (DescriptionParameterType paramEbpp : sourceColType) {
				if(paramEbpp instanceof DescriptionSimpleParameter){
					((List<ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType>)destination).add(mapper.map((DescriptionSimpleParameter)paramEbpp, ru.roskazna.fenronia.xsd._116.catalog.DescriptionSimpleParameter.class ));
				} else if(paramEbpp instanceof DescriptionComplexParameter){
					((List<ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType>)destination).add(mapper.map((DescriptionComplexParameter)paramEbpp, ru.roskazna.fenronia.xsd._116.catalog.DescriptionComplexParameter.class ));
				} 
			}
			return destination;		
		} else if(sourceCollection.get(0) instanceof ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType){
			List<ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType> sourceColType = ((List<ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType>) source);
			
			// This branch mirrors the one above, building a client list from fenronia elements
			// with the same append and skip rules.
			if(destination==null){
				destination = new ArrayList<DescriptionParameterType>();
			}	
			
			for (ru.roskazna.fenronia.xsd._116.catalog.DescriptionParameterType paramFenronia : sourceColType) {
				if(paramFenronia instanceof ru.roskazna.fenronia.xsd._116.catalog.DescriptionSimpleParameter){
					((List<DescriptionParameterType>)destination).add(mapper.map((ru.roskazna.fenronia.xsd._116.catalog.DescriptionSimpleParameter)paramFenronia, DescriptionSimpleParameter.class ));
				} else if(paramFenronia instanceof ru.roskazna.fenronia.xsd._116.catalog.DescriptionComplexParameter){
					((List<DescriptionParameterType>)destination).add(mapper.map((ru.roskazna.fenronia.xsd._116.catalog.DescriptionComplexParameter)paramFenronia, DescriptionComplexParameter.class ));
				}
			}			
			return destination;	
		} 
		// Reached when the first element is of neither hierarchy, such as a list of strings; then
		// nothing is converted.
		return null;
	}

	@Override
	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
	}
	
	
}
