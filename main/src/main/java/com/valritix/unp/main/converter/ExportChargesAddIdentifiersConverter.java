/*
 * Maps a plain string onto the PayeeID of a SubordinateIds element and reads it back, as a two-way
 * Dozer converter. convertTo fills the destination Dozer passes in and creates a new one only when
 * that destination is null.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.InquireConditionType;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerConverter;

/**
 * Конвертирует строку в PayeeID элемента SubordinateIds и обратно
 *
 */

public class ExportChargesAddIdentifiersConverter
        extends DozerConverter<String, InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds> {

    /**
     * Конструктор суперкласса
     */
    public ExportChargesAddIdentifiersConverter() {
        super(String.class, InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds.class);
    }

    @Override
    public String convertFrom(InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds source,
                              String destination) {
        // The PayeeID is returned as stored, so it may itself be null.
        return source == null ? null : source.getPayeeID();
    }

    @Override
    public InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds convertTo(
            String stringValue, InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds destination) {
        // Null, empty or whitespace-only input returns null instead of an element with a blank
        // PayeeID, so "  " yields no SubordinateIds.
        if (StringUtils.isNotBlank(stringValue)) {
            if (destination == null) {
                destination = new InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds() ;
            }
            destination.setPayeeID(stringValue);
            return destination;
        } else
            return null;

    }
}
