/*
 * Each direction passes the single account to the injected Dozer mapper, which must be set through
 * setMapper before conversion. Going to the fenronia side, any list entries after the first are
 * dropped.
 */
package com.valritix.unp.main.converter.catalog;

import java.util.ArrayList;
import java.util.List;

import org.dozer.DozerConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

import ru.roskazna.fenronia.xsd._116.organization.AccountType;

/**
 * Maps one fenronia organization AccountType to and from a list of client AccountType; the list side
 * holds at most one entry.
 */
public class OrganizationAccountsConverter extends DozerConverter<AccountType, List<com.valritix.ebpp.doc.catalog.client.AccountType>> implements MapperAware {

	private Mapper mapper;
	
	public OrganizationAccountsConverter() {
		// The raw cast stands in for List<AccountType>.class, which Java cannot express.
		super(AccountType.class, (Class) List.class);
	}
	
	@Override
	public AccountType convertFrom(List<com.valritix.ebpp.doc.catalog.client.AccountType> source, AccountType destination) {
		if(!CollectionUtils.isEmpty(source)){
			destination = mapper.map(source.iterator().next(), AccountType.class);
			return destination;
		}
		return null;
	}

	@Override
	public List<com.valritix.ebpp.doc.catalog.client.AccountType> convertTo(AccountType source, List<com.valritix.ebpp.doc.catalog.client.AccountType> destination) {
		if(source!=null){
			// The destination argument is ignored and a new one-element list is always built; a
			// null account yields null rather than an empty list.
			destination = new ArrayList<com.valritix.ebpp.doc.catalog.client.AccountType>();
			destination.add(mapper.map(source, com.valritix.ebpp.doc.catalog.client.AccountType.class));
			return destination;
		}
		return null;
	}

	@Override
	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
	}
}
