/*
 * Part of the stand-in for the outside EBPP system (see EbppStandIn): the catalogs loaded through it and the
 * inquiries over them.
 */
package com.valritix.unp.stubs.ebpp;

import com.valritix.ebpp.doc.catalog.client.CatalogType;
import com.valritix.ebpp.doc.catalog.client.DescriptionParameterType;
import com.valritix.ebpp.doc.catalog.client.DescriptionSimpleParameter;
import com.valritix.ebpp.doc.catalog.client.ErrorType;
import com.valritix.ebpp.doc.catalog.client.InquireConditionType;
import com.valritix.ebpp.doc.catalog.client.LoadCatalogRequest;
import com.valritix.ebpp.doc.catalog.client.ServiceType;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Each provider (bspEbppId of the load) has one current catalog. A full catalog (type 1) starts it, refused with R135
 * when the provider has one; changes (type 2) replace or add services by code and move its revision date, refused
 * with R134 when the provider has none. Every load is kept as a revision.
 * <p>
 * An inquiry answers the current catalogs, or with {@code allDateCatalog} the same (a timeslot then is refused with
 * R137), or with a timeslot the loads whose revision date is within it (R136 for a start after the end); only the
 * providers of its payee ids (EBPP3000 when none of them has a catalog) and only the services of its service codes.
 * An empty answer is refused with R132.
 */
class CatalogStore {

    private final Map<String, CatalogType> current = new LinkedHashMap<>();
    private final List<LoadCatalogRequest> loads = new ArrayList<>();

    synchronized ErrorType load(LoadCatalogRequest request) {
        CatalogType catalog = current.get(request.getBspEbppId());
        if (request.getType() == 1 && catalog != null) {
            return error("R135", "The catalog of " + request.getBspEbppId() + " is loaded already: load its changes");
        }
        if (request.getType() != 1 && catalog == null) {
            return error("R134", "No catalog of " + request.getBspEbppId() + " is loaded");
        }
        if (catalog == null) {
            catalog = new CatalogType();
            current.put(request.getBspEbppId(), catalog);
        }
        for (ServiceType service : request.getService()) {
            catalog.getService().removeIf(known -> known.getCode().equals(service.getCode()));
            catalog.getService().add(service);
        }
        catalog.setRevisionDate(request.getRevisionDate());
        loads.add(request);
        return null;
    }

    private static ErrorType error(String code, String message) {
        ErrorType error = new ErrorType();
        error.setCode(code);
        error.setErrorMessage(message);
        return error;
    }

    synchronized DocumentStore.Page<CatalogType> catalogs(InquireConditionType condition) throws DocumentStore.Refusal {
        if (condition == null) {
            condition = new InquireConditionType();
        }
        XMLGregorianCalendar start = condition.getStartDate();
        XMLGregorianCalendar end = condition.getEndDate();
        boolean timeslot = start != null || end != null;
        if (Boolean.TRUE.equals(condition.isAllDateCatalog()) && timeslot) {
            throw new DocumentStore.Refusal("R137", "A timeslot is not allowed for the full catalogs");
        }
        if (start != null && end != null && !DocumentStore.within(start, null, end)) {
            throw new DocumentStore.Refusal("R136", "The timeslot starts after its end");
        }
        Set<String> payees = new HashSet<>();
        if (condition.getSupplementaryIdentifiers() != null && condition.getSupplementaryIdentifiers().getSubordinateIdList() != null) {
            for (InquireConditionType.SupplementaryIdentifiers.SubordinateIdList.SubordinateIds id
                    : condition.getSupplementaryIdentifiers().getSubordinateIdList().getSubordinateIds()) {
                if (id.getPayeeID() != null) {
                    payees.add(id.getPayeeID());
                }
            }
        }
        if (!payees.isEmpty() && Collections.disjoint(payees, current.keySet())) {
            throw new DocumentStore.Refusal("EBPP3000", "No catalog of " + payees + " is loaded");
        }

        List<Map.Entry<String, CatalogType>> candidates = new ArrayList<>();
        if (timeslot) {
            for (LoadCatalogRequest load : loads) {
                if (DocumentStore.within(load.getRevisionDate(), start, end)) {
                    candidates.add(new AbstractMap.SimpleEntry<>(load.getBspEbppId(), load));
                }
            }
        } else {
            candidates.addAll(current.entrySet());
        }
        List<CatalogType> answer = new ArrayList<>();
        for (Map.Entry<String, CatalogType> candidate : candidates) {
            if (!payees.isEmpty() && !payees.contains(candidate.getKey())) {
                continue;
            }
            CatalogType catalog = new CatalogType();
            catalog.setRevisionDate(candidate.getValue().getRevisionDate());
            for (ServiceType service : candidate.getValue().getService()) {
                if (condition.getServiceCode().isEmpty() || condition.getServiceCode().contains(service.getCode())) {
                    catalog.getService().add(service);
                }
            }
            if (!catalog.getService().isEmpty()) {
                answer.add(catalog);
            }
        }
        if (answer.isEmpty()) {
            throw new DocumentStore.Refusal("R132", "No catalog matches the inquiry");
        }
        return DocumentStore.page(answer, condition.getPageNumber(), condition.getPageLength());
    }

    /** KBK of the services of these codes in the current catalogs: the default of their parameter named KBK. */
    synchronized Set<String> kbks(List<String> serviceCodes) {
        Set<String> kbks = new HashSet<>();
        for (CatalogType catalog : current.values()) {
            for (ServiceType service : catalog.getService()) {
                if (serviceCodes.contains(service.getCode())) {
                    for (DescriptionParameterType parameter : service.getSimpleParameterOrComplexParameter()) {
                        if (parameter instanceof DescriptionSimpleParameter && "KBK".equals(parameter.getName())) {
                            kbks.add(((DescriptionSimpleParameter) parameter).getDefaultValue());
                        }
                    }
                }
            }
        }
        return kbks;
    }
}
