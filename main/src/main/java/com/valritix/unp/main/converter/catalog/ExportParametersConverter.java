/*
 * Translates parameter lists between the client catalog types and the fenronia common types. Each
 * simple or complex element goes through the injected Dozer mapper to its counterpart class, and
 * the results are collected in one list.
 */
package com.valritix.unp.main.converter.catalog;

import com.valritix.ebpp.doc.catalog.client.ComplexParameterType;
import com.valritix.ebpp.doc.catalog.client.ParameterType;
import com.valritix.ebpp.doc.catalog.client.SimpleParameterType;

import java.util.ArrayList;
import java.util.List;

import org.dozer.CustomConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

/**
 * Converts parameter lists either way between the client and fenronia types. The direction comes
 * from the runtime type of the first element, not from destClass or sourceClass.
 */
public class ExportParametersConverter implements MapperAware, CustomConverter {

	/**
	 * Injected through setMapper. Every element conversion depends on it, so it must be set before
	 * convert is called.
	 */
	private Mapper mapper;

	@Override	
	public Object convert(Object destination, Object source,
			Class<?> destClass, Class<?> sourceClass) {

		// A null or empty list converts to null, not to an empty list.
		if(source==null || CollectionUtils.isEmpty((List)source)){
			return null;
		}
		
		List sourceCollection = ((List) source);
		if(sourceCollection.get(0) instanceof ParameterType){
			List<ParameterType> sourceColType = ((List<ParameterType>) source);
			
			// A destination list supplied by the caller is appended to rather than cleared, so
			// entries already in it stay ahead of the converted ones.
			if(destination==null){
				destination = new ArrayList<ru.roskazna.fenronia.xsd._116.common.ParameterType>();
			}				
			// Elements that are neither SimpleParameterType nor ComplexParameterType are skipped,
			// so the output can be shorter than the input.
			for (ParameterType paramEbpp : sourceColType) {
				if(paramEbpp instanceof SimpleParameterType){
					((List<ru.roskazna.fenronia.xsd._116.common.ParameterType>)destination).add(mapper.map((SimpleParameterType)paramEbpp, ru.roskazna.fenronia.xsd._116.common.SimpleParameterType.class ));
				} else if(paramEbpp instanceof ComplexParameterType){
					((List<ru.roskazna.fenronia.xsd._116.common.ParameterType>)destination).add(mapper.map((ComplexParameterType)paramEbpp, ru.roskazna.fenronia.xsd._116.common.ComplexParameterType.class ));
				} 
			}
			return destination;		
		} else if(sourceCollection.get(0) instanceof ru.roskazna.fenronia.xsd._116.common.ParameterType){
			List<ru.roskazna.fenronia.xsd._116.common.ParameterType> sourceColType = ((List<ru.roskazna.fenronia.xsd._116.common.ParameterType>) source);
			
			if(destination==null){
				destination = new ArrayList<ParameterType>();
			}	
			
			for (ru.roskazna.fenronia.xsd._116.common.ParameterType paramFenronia : sourceColType) {
				if(paramFenronia instanceof ru.roskazna.fenronia.xsd._116.common.SimpleParameterType){
					((List<ParameterType>)destination).add(mapper.map((ru.roskazna.fenronia.xsd._116.common.SimpleParameterType)paramFenronia, SimpleParameterType.class ));
				} else if(paramFenronia instanceof ru.roskazna.fenronia.xsd._116.common.ComplexParameterType){
					((List<ParameterType>)destination).add(mapper.map((ru.roskazna.fenronia.xsd._116.common.ComplexParameterType)paramFenronia, ComplexParameterType.class ));
				}
			}			
			return destination;	
		} 
		// Reached when the first element belongs to neither parameter hierarchy, for example a
		// list of strings, which yields null.
		return null;
	}

	@Override
	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
	}
	
	
}
