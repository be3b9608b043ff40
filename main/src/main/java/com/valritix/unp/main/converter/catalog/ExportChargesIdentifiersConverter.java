/*
 * Maps a plain string to and from the supplier bill number of a BillIdentificationType, reusing an
 * existing destination when Dozer supplies one.
 */
package com.valritix.unp.main.converter.catalog;

import com.valritix.ebpp.doc.catalog.client.BillIdentificationType;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerConverter;

public class ExportChargesIdentifiersConverter extends DozerConverter<String, BillIdentificationType> {

    public ExportChargesIdentifiersConverter() {
        super(String.class, BillIdentificationType.class);
    }

    @Override
    public String convertFrom(BillIdentificationType source, String destination) {
        return source == null ? null : source.getSupplierBillNum();
    }

    @Override
    public BillIdentificationType convertTo(String stringValue, BillIdentificationType destination) {
        // Blank input such as "   " returns null rather than an object with a blank bill number;
        // the reverse direction passes the stored number through unchanged.
        if (StringUtils.isNotBlank(stringValue)) {
            if (destination == null) {
                destination = new BillIdentificationType();
            }
            destination.setSupplierBillNum(stringValue);
            return destination;
        }
        return null;
    }
}
