package com.valritix.unp.main.converter;

import java.util.ArrayList;
import java.util.List;

import org.dozer.DozerConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

import ru.roskazna.fenronia.xsd._116.organization.AccountType;

/**
 * Конвертирует AccountType ГИС ГМП в список AccountType ЕБПП и наоборот
 */
public class OrganizationAccountsConverter extends DozerConverter<AccountType,
                                                                  List<com.valritix.ebpp.doc.transfer.client.AccountType>>
                                                                  implements MapperAware {

    /**
     * Injected through setMapper; both directions need it.
     */
    private Mapper mapper;

    /**
     * Конструктор суперкласса
     */
    @SuppressWarnings("unchecked")
    public OrganizationAccountsConverter(){
        // The raw List class is passed because a class literal cannot carry the element type.
        super(AccountType.class, (Class) List.class);
    }

    /**
     * конвертирует первый счет ЕБПП из списка в AccountType ГИС ГМП
     * @param source исходный объект конвертации
     * @param destination
     * @return слинкованный AccountType
     */
    @Override
    public AccountType convertFrom(List<com.valritix.ebpp.doc.transfer.client.AccountType> source, AccountType destination) {
        // Only the first account is mapped; the rest are dropped and the passed destination is
        // ignored. A null or empty source gives null.
        if (!CollectionUtils.isEmpty(source)) {
            destination = mapper.map(source.iterator().next(),
                    AccountType.class);
            return destination;
        } else
            return null;
    }

    /**
     * конвертирует AccountType ГИС ГМП в список счетов ЕБПП
     * @param source исходный объект конвертации
     * @param destination
     * @return приведеный к виду AccountType ЕБПП
     */
    @Override
    public List<com.valritix.ebpp.doc.transfer.client.AccountType> convertTo(AccountType source,
                                                                          List<com.valritix.ebpp.doc.transfer.client.AccountType> destination) {
        if (source != null) {
            // This always builds a new single-element list, and an existing destination list is
            // not kept.
            destination = new ArrayList<com.valritix.ebpp.doc.transfer.client.AccountType>();
            destination.add(mapper.map(source, com.valritix.ebpp.doc.transfer.client.AccountType.class));
            return destination;
        } else
            return null;
    }

    @Override
    public void setMapper(Mapper mapper) {
        this.mapper = mapper;
    }

}
