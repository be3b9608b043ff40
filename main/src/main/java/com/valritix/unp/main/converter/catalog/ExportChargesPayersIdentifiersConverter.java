/*
 * Maps a payer identifier string to and from a PayerIdentificationType that carries it as a
 * single-value simple parameter, named according to which pattern the string matches.
 */
package com.valritix.unp.main.converter.catalog;

import com.valritix.ebpp.doc.catalog.client.ParamValueType;
import com.valritix.ebpp.doc.catalog.client.ParameterType;
import com.valritix.ebpp.doc.catalog.client.PayerIdentificationType;
import com.valritix.ebpp.doc.catalog.client.SimpleParameterType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dozer.DozerConverter;
import org.springframework.util.CollectionUtils;

public class ExportChargesPayersIdentifiersConverter extends DozerConverter<String, PayerIdentificationType> {

    public ExportChargesPayersIdentifiersConverter() {
        super(String.class, PayerIdentificationType.class);
    }

    @Override
    public String convertFrom(PayerIdentificationType source, String destination) {
        if (source == null) {
            return null;
        }
        // Only the first parameter is examined. It must be a SimpleParameterType named
        // AltPayerIdentifier or UnifiedPayerIdentifier with at least one value, and then the first
        // value's data is returned. Any other shape gives null, including a complex parameter in
        // first place.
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
                    }
                }
            }
        }
        return null;
    }

    @Override
    public PayerIdentificationType convertTo(String stringValue, PayerIdentificationType destination) {
        if (StringUtils.isNotBlank(stringValue)) {
            if (destination == null) {
                destination = new PayerIdentificationType();
            }

            // Three fixed-format patterns go straight to UnifiedPayerIdentifier. For example, a
            // 13-character value of "4" followed by twelve digits matches, and so does a
            // 15-character value of "3" followed by fourteen digits.
            if (stringValue.matches("2\\d{14}[A-Z0-9]{2}\\d{3}") ||
                    stringValue.matches("3\\d{14}[A-Z0-9]{2}\\d{3}|3\\d{14}") ||
                    stringValue.matches("4\\d{12}")) {
                SimpleParameterType simpleParameter = new SimpleParameterType();
                ParamValueType paramValue = new ParamValueType();
                paramValue.setData(stringValue);
                simpleParameter.getValue().add(paramValue);
                simpleParameter.setName("UnifiedPayerIdentifier");
                destination.getSimpleParameterOrComplexParameter().add(simpleParameter);
                return destination;
            }

            // Strings outside those patterns get the same structure. They are named
            // AltPayerIdentifier only when they match the 25-character pattern: a two-digit prefix
            // from a fixed set, twenty Latin or Cyrillic letters or digits, then three digits.
            // Anything else still falls back to UnifiedPayerIdentifier.
            SimpleParameterType simpleParameter = new SimpleParameterType();
            ParamValueType paramValue = new ParamValueType();
            paramValue.setData(stringValue);
            simpleParameter.getValue().add(paramValue);
            if (stringValue.matches("((0[1-9])|(1[0-5])|(2[12456]))[0-9a-zA-Zа-яА-Я]{20}\\d{3}")) {
                simpleParameter.setName("AltPayerIdentifier");
            } else {
                simpleParameter.setName("UnifiedPayerIdentifier");
            }
            // The parameter is appended, so a destination that already has parameters keeps them,
            // and convertFrom will still read only the first.
            destination.getSimpleParameterOrComplexParameter().add(simpleParameter);
            return destination;
        }
        return null;
    }
}
