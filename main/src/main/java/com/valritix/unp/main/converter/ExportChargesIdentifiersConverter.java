/*
 * Maps a string to BillIdentificationType's supplierBillNum and back, returning null for a null
 * object or a blank string.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.BillIdentificationType;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerConverter;

/**
 * Конвертирует строку в SupplierBillNum и обратно
 *
 */

public class ExportChargesIdentifiersConverter extends DozerConverter<String, BillIdentificationType> {

    /**
     * Конструктор суперкласса
     */
    public ExportChargesIdentifiersConverter() {
        super(String.class, BillIdentificationType.class);
    }

    @Override
    public String convertFrom(BillIdentificationType source, String destination) {
        return source == null ? null : source.getSupplierBillNum();
    }

    @Override
    public BillIdentificationType convertTo(String stringValue, BillIdentificationType destination) {
        // When Dozer supplies an existing destination, only supplierBillNum is overwritten and its
        // other fields stay as they were.
        if (StringUtils.isNotBlank(stringValue)) {
            if (destination == null) {
                destination = new BillIdentificationType();
            }
            destination.setSupplierBillNum(stringValue);
            return destination;
        } else
            return null;
    }
}
