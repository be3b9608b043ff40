/*
 * Maps a list of OriginalDocType.DocAttributes.Attribute to a one-element list of PaymentStatus,
 * built by the Dozer mapper from the first attribute only. The remaining attributes are dropped.
 * Dozer uses convert, which picks its branch by the first element's type; convertTo performs the
 * same mapping with typed arguments, and convertFrom refuses the reverse direction. Both mapping
 * paths use the mapper, so setMapper must have run first.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.OriginalDocType;

import java.util.ArrayList;
import java.util.List;

import org.dozer.CustomConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.springframework.util.CollectionUtils;

import ru.roskazna.fenronia.xsd._116.exportpaymentsresponse.ExportPaymentsResponseType;

/**
 * Конвертирует первый атрибут DocAttributes в список PaymentStatus
 */

public class DocAttributesConverter implements MapperAware, CustomConverter{

    private Mapper mapper;

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Object destination, Object source, Class<?> destClass, Class<?> sourceClass) {

        // A null or empty list gives null, so no empty status list is produced.
        if (source == null || CollectionUtils.isEmpty((List) source)) {
            return null;
        }

        List sourceCollection = (List) source;
        // Only element 0 is type-checked. A list starting with any other type skips this block and
        // returns null.
        if (sourceCollection.get(0) instanceof OriginalDocType.DocAttributes.Attribute) {
            List<OriginalDocType.DocAttributes.Attribute> sourceColType = (List) source;
            // The incoming destination is discarded rather than appended to, so a source of three
            // attributes yields a fresh one-element list.
            destination = new ArrayList<ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus>();

            OriginalDocType.DocAttributes.Attribute firstAttr = sourceColType.get(0);

            ((List<ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus>) destination)
                    .add(mapper.map(firstAttr, ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus.class));

            return destination;
        }

        return null;

    }


    /**
     * The reverse mapping throws a RuntimeException whatever arguments it receives.
     */
    public List<OriginalDocType.DocAttributes.Attribute> convertFrom(List<ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus> source, List<OriginalDocType.DocAttributes.Attribute> destination) {
        // Обратная конвертация не поддерживается
        throw new RuntimeException("one-way mapping");
    }

    public List<ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus>  convertTo(List<OriginalDocType.DocAttributes.Attribute> source,
                                                                                          List<ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus> destination) {

        // An empty source gives null, the same as in convert.
        if (source == null || CollectionUtils.isEmpty(source)) {
            return null;
        }

        destination = new ArrayList<ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus>();
        OriginalDocType.DocAttributes.Attribute firstAttr = source.get(0);
        destination.add(mapper.map(firstAttr, ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus.class));
        return destination;
    }


    @Override
    public void setMapper(Mapper mapper) {
        this.mapper=mapper;
    }
}
