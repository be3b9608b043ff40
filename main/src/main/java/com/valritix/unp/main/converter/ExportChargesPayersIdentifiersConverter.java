/*
 * Converts a payer identifier string into a PayerIdentificationType. The result gains one
 * SimpleParameterType, named UnifiedPayerIdentifier or AltPayerIdentifier according to which
 * regular expression the whole string matches. convertFrom reads the value back from the first
 * parameter only.
 */
package com.valritix.unp.main.converter;

import com.valritix.ebpp.doc.transfer.client.ParamValueType;
import com.valritix.ebpp.doc.transfer.client.ParameterType;
import com.valritix.ebpp.doc.transfer.client.PayerIdentificationType;
import com.valritix.ebpp.doc.transfer.client.SimpleParameterType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerConverter;
import org.springframework.util.CollectionUtils;

/**
 * Конвертирует строку в идентификатор плательщика (UnifiedPayerIdentifier или AltPayerIdentifier) и обратно
 *
 */

public class ExportChargesPayersIdentifiersConverter extends DozerConverter<String, PayerIdentificationType> {

    public ExportChargesPayersIdentifiersConverter() {
        super(String.class, PayerIdentificationType.class);
    }

    @Override
    public String convertFrom(PayerIdentificationType source, String destination) {

        if (source == null) {
            return null;
        } else {
            // Only the first parameter is inspected. It must be a SimpleParameterType named
            // AltPayerIdentifier or UnifiedPayerIdentifier, and its first value's data is
            // returned. Any other name, a complex parameter, or an empty list or value list gives
            // null.
            List<ParameterType> simpleParams = source.getSimpleParameterOrComplexParameter();
            if (!CollectionUtils.isEmpty(simpleParams)) {
                ParameterType simpleParamOb = simpleParams.get(0);
                if (simpleParamOb instanceof SimpleParameterType) {
                    SimpleParameterType simpleParam = (SimpleParameterType) simpleParamOb;
                    String paramName = simpleParam.getName();
                    if ("AltPayerIdentifier".equals(paramName) || "UnifiedPayerIdentifier".equals(paramName)) {
                        List<ParamValueType> values = simpleParam.getValue();
                        if (!CollectionUtils.isEmpty(values)) {
                            return values.get(0).getData();
                        } else {
                            return null;
                        }
                    }
                } else {
                    return null;
                }
            }
            return null;
        }
    }

    @Override
    public PayerIdentificationType convertTo(String stringValue, PayerIdentificationType destination) {
        // Null or blank input returns null. A given destination keeps its existing parameters and
        // gets the new one appended after them.
        if ( StringUtils.isNotBlank(stringValue) ) {
            if (destination == null) {
                destination = new PayerIdentificationType();
            }

            // по маске идентификатора определяется форма идентификатора ил/фл
            if ( stringValue.matches("2\\d{14}[A-Z0-9]{2}\\d{3}") || stringValue.matches("3\\d{14}[A-Z0-9]{2}\\d{3}|3\\d{14}") ||
                 stringValue.matches("4\\d{12}") ) {

                // String.matches tests the whole string. This branch accepts: 2 plus 14 digits, 2
                // uppercase letters or digits and 3 digits; 3 in that same shape, or 3 plus 14
                // digits alone; or 4 plus 12 digits. For example, "4123456789012" has 13
                // characters, matches the last form, and is named UnifiedPayerIdentifier.
                SimpleParameterType simpleParameter = new SimpleParameterType();
                ParamValueType paramValue = new ParamValueType();
                paramValue.setData(stringValue);
                simpleParameter.getValue().add(paramValue);

                simpleParameter.setName("UnifiedPayerIdentifier");
                destination.getSimpleParameterOrComplexParameter().add(simpleParameter);

            } else {

                SimpleParameterType simpleParameter = new SimpleParameterType();
                ParamValueType paramValue = new ParamValueType();
                paramValue.setData(stringValue);
                simpleParameter.getValue().add(paramValue);

                // Two digits from 01–15, 21, 22 or 24–26, then 20 Latin or Cyrillic letters or
                // digits, then 3 digits, 25 characters in all. A match is named
                // AltPayerIdentifier.
                if ( stringValue.matches("((0[1-9])|(1[0-5])|(2[12456]))[0-9a-zA-Zа-яА-Я]{20}\\d{3}") ) {
                    simpleParameter.setName("AltPayerIdentifier");
                } else {
                    // A string matching no pattern still becomes a parameter, under the
                    // UnifiedPayerIdentifier name.
                    simpleParameter.setName("UnifiedPayerIdentifier");
                }
                destination.getSimpleParameterOrComplexParameter().add(simpleParameter);
            }

            return destination;

        } else {
            return null;
        }

    }

}
