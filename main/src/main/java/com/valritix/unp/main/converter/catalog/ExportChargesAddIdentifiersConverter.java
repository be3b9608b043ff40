/*
 * Maps a plain string to and from the payee ID held in a SubordinateIds element, so one identifier
 * string can fill the nested inquiry condition structure.
 */
package com.valritix.unp.main.converter.catalog;

import com.valritix.ebpp.doc.catalog.client.InquireConditionType;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerConverter;

public class ExportChargesAddIdentifiersConverter extends DozerConverter<String, InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds> {

    public ExportChargesAddIdentifiersConverter() {
        super(String.class, InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds.class);
    }

    @Override
    public String convertFrom(InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds source, String destination) {
        // A null element yields null; otherwise the payee ID is returned as stored, even if it is
        // blank.
        return source == null ? null : source.getPayeeID();
    }

    @Override
    public InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds convertTo(String stringValue, InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds destination) {
        // Null, empty or whitespace-only input returns null, so no empty SubordinateIds element is
        // created; an existing destination is reused and only its payee ID is overwritten.
        if (StringUtils.isNotBlank(stringValue)) {
            if (destination == null) {
                destination = new InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds();
            }
            destination.setPayeeID(stringValue);
            return destination;
        }
        return null;
    }
}
