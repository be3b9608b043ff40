/*
 * Part of the stand-in for the outside EBPP system (see EbppStandIn): the charges and payments loaded through it,
 * the inquiries over them, the quittances built from them and the check of an acknowledgment.
 */
package com.valritix.unp.stubs.ebpp;

import com.valritix.ebpp.doc.transfer.client.BillIdentificationType;
import com.valritix.ebpp.doc.transfer.client.ChargeTransferData;
import com.valritix.ebpp.doc.transfer.client.InquireConditionType;
import com.valritix.ebpp.doc.transfer.client.ParameterType;
import com.valritix.ebpp.doc.transfer.client.ParamValueType;
import com.valritix.ebpp.doc.transfer.client.PayerIdentificationType;
import com.valritix.ebpp.doc.transfer.client.PaymetTransferMsgRqType.TransferData;
import com.valritix.ebpp.doc.transfer.client.QuittanceType;
import com.valritix.ebpp.doc.transfer.client.SimpleParameterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Charges are kept by bill id. A charge of status 1 (new, the default) whose bill id is known is refused with
 * EBPP4002; status 2 (change) replaces the known charge and status 3 (cancel) marks it revoked, both refused with
 * EBPP4001 for an unknown bill id. A package is refused whole. Payments are kept as they come; one whose system
 * identifier (settlementDocGUID) is known is refused with EBPP4005.
 * <p>
 * An inquiry selects the documents that have one of its bill ids or match one of its payer identifications (all
 * documents when it has neither), belong to one of its services (by KBK, see {@link CatalogStore#kbks}) and are dated
 * within its timeslot (charges by bill date, payments by payment date). A payer identification matches when each of
 * its simple parameters is a parameter of the document with that value (e.g. UnifiedPayerIdentifier or
 * AltPayerIdentifier) and its service code, if any, is the document's service.
 */
class DocumentStore {

    /** Most documents on a page, and in an answer without paging. */
    static final int MAX_PAGE = 1000;

    private final CatalogStore catalogs;
    private final Map<String, ChargeTransferData> charges = new LinkedHashMap<>();
    private final Set<String> revoked = new HashSet<>();
    private final List<TransferData> payments = new ArrayList<>();

    DocumentStore(CatalogStore catalogs) {
        this.catalogs = catalogs;
    }

    /** Refusal of a request, with an EBPP error code. */
    static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One page of an answer. */
    static class Page<T> {
        final List<T> items;
        final boolean hasMore;

        Page(List<T> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }
    }

    /** Page number (1 if none) of the given length; without a length all items, refused beyond MAX_PAGE. */
    static <T> Page<T> page(List<T> all, Integer pageNumber, Integer pageLength) throws Refusal {
        if (pageNumber != null && pageNumber < 1) {
            throw new Refusal("EBPP0041", "Page number must be greater than zero");
        }
        if (pageLength != null && (pageLength < 1 || pageLength > MAX_PAGE)) {
            throw new Refusal("EBPP0042", "Page length must be 1 to " + MAX_PAGE);
        }
        if (pageLength == null) {
            if (all.size() > MAX_PAGE) {
                throw new Refusal("EBPP0040", "More than " + MAX_PAGE + " documents: ask page by page");
            }
            return new Page<>(all, false);
        }
        int from = (int) Math.min((long) ((pageNumber == null ? 1 : pageNumber) - 1) * pageLength, all.size());
        int to = Math.min(from + pageLength, all.size());
        return new Page<>(new ArrayList<>(all.subList(from, to)), to < all.size());
    }

    static boolean within(XMLGregorianCalendar date, XMLGregorianCalendar start, XMLGregorianCalendar end) {
        long time = date.toGregorianCalendar().getTimeInMillis();
        return (start == null || start.toGregorianCalendar().getTimeInMillis() <= time)
                && (end == null || time <= end.toGregorianCalendar().getTimeInMillis());
    }

    private static int status(ChargeTransferData charge) {
        return charge.getStatus() == null ? 1 : charge.getStatus().intValue();
    }

    synchronized void loadCharges(List<ChargeTransferData> loaded) throws Refusal {
        for (ChargeTransferData charge : loaded) {
            boolean known = charges.containsKey(charge.getSupplierBillNum());
            if (status(charge) == 1 && known) {
                throw new Refusal("EBPP4002", "Charge " + charge.getSupplierBillNum() + " is loaded already");
            }
            if (status(charge) != 1 && !known) {
                throw new Refusal("EBPP4001", "Charge " + charge.getSupplierBillNum() + " to change or cancel is not found");
            }
        }
        for (ChargeTransferData charge : loaded) {
            if (status(charge) == 3) {
                revoked.add(charge.getSupplierBillNum());
            } else {
                charges.put(charge.getSupplierBillNum(), charge);
            }
        }
    }

    synchronized void loadPayments(List<TransferData> loaded) throws Refusal {
        Set<String> guids = new HashSet<>();
        for (TransferData payment : payments) {
            guids.add(guid(payment));
        }
        for (TransferData payment : loaded) {
            if (guid(payment) != null && !guids.add(guid(payment))) {
                throw new Refusal("EBPP4005", "Payment " + guid(payment) + " is loaded already");
            }
        }
        payments.addAll(loaded);
    }

    private static String guid(TransferData payment) {
        return payment.getPaymentIdentification() == null ? null : payment.getPaymentIdentification().getSettlementDocGUID();
    }

    synchronized List<ChargeTransferData> charges() {
        return new ArrayList<>(charges.values());
    }

    synchronized List<TransferData> payments() {
        return new ArrayList<>(payments);
    }

    synchronized Page<ChargeTransferData> charges(InquireConditionType condition) throws Refusal {
        return page(selectedCharges(condition), pageNumber(condition), pageLength(condition));
    }

    synchronized Page<TransferData> payments(InquireConditionType condition) throws Refusal {
        List<TransferData> selected = new ArrayList<>();
        for (TransferData payment : payments) {
            if (matches(condition, payment.getSupplierBillNum(), payment.getPaymentDate(), payment.getKbk(), payment.getParameter())) {
                selected.add(payment);
            }
        }
        return page(selected, pageNumber(condition), pageLength(condition));
    }

    /**
     * One quittance per selected charge: its balance is the charge's amount less its payments (bill status 1 paid,
     * 2 paid in part, 3 not paid); with payments it is of kind 1 and identifies the last payment.
     */
    synchronized Page<QuittanceType> quittances(InquireConditionType condition) throws Refusal {
        List<QuittanceType> quittances = new ArrayList<>();
        for (ChargeTransferData charge : selectedCharges(condition)) {
            QuittanceType quittance = new QuittanceType();
            quittance.setSupplierBillNum(charge.getSupplierBillNum());
            quittance.setCreationDate(charge.getBillDate());
            quittance.setIsRevoked(revoked.contains(charge.getSupplierBillNum()));
            long paid = 0;
            for (TransferData payment : payments) {
                if (charge.getSupplierBillNum().equals(payment.getSupplierBillNum())) {
                    paid += payment.getAmount();
                    quittance.setKind(1);
                    quittance.setPaymentIdentification(payment.getPaymentIdentification());
                }
            }
            quittance.setBalance(charge.getAmount() - paid);
            quittance.setBillStatus(paid == 0 ? "3" : paid < charge.getAmount() ? "2" : "1");
            quittances.add(quittance);
        }
        return page(quittances, pageNumber(condition), pageLength(condition));
    }

    /** Why the charge cannot be acknowledged (EBPP4001 not loaded, EBPP4010 no payment for it), or null. */
    synchronized Refusal acknowledgmentRefusal(String billId) {
        if (!charges.containsKey(billId)) {
            return new Refusal("EBPP4001", "Charge " + billId + " is not found");
        }
        for (TransferData payment : payments) {
            if (billId.equals(payment.getSupplierBillNum())) {
                return null;
            }
        }
        return new Refusal("EBPP4010", "No payment of charge " + billId + " is found");
    }

    private List<ChargeTransferData> selectedCharges(InquireConditionType condition) {
        List<ChargeTransferData> selected = new ArrayList<>();
        for (ChargeTransferData charge : charges.values()) {
            if (matches(condition, charge.getSupplierBillNum(), charge.getBillDate(), charge.getKbk(), charge.getParameter())) {
                selected.add(charge);
            }
        }
        return selected;
    }

    private static Integer pageNumber(InquireConditionType condition) {
        return condition == null ? null : condition.getPageNumber();
    }

    private static Integer pageLength(InquireConditionType condition) {
        return condition == null ? null : condition.getPageLength();
    }

    private boolean matches(InquireConditionType condition, String billId, XMLGregorianCalendar date, String kbk,
                            List<SimpleParameterType> parameters) {
        if (condition == null) {
            return true;
        }
        boolean identified = condition.getBillIdentification().isEmpty() && condition.getPayerIdentification().isEmpty();
        for (BillIdentificationType bill : condition.getBillIdentification()) {
            identified |= billId.equals(bill.getSupplierBillNum());
        }
        for (PayerIdentificationType payer : condition.getPayerIdentification()) {
            identified |= payerMatches(payer, kbk, parameters);
        }
        return identified
                && (condition.getServiceCode().isEmpty() || catalogs.kbks(condition.getServiceCode()).contains(kbk))
                && within(date, condition.getStartDate(), condition.getEndDate());
    }

    private boolean payerMatches(PayerIdentificationType payer, String kbk, List<SimpleParameterType> parameters) {
        if (payer.getServiceCode() != null && !catalogs.kbks(Collections.singletonList(payer.getServiceCode())).contains(kbk)) {
            return false;
        }
        boolean any = false;
        for (ParameterType parameter : payer.getSimpleParameterOrComplexParameter()) {
            if (parameter instanceof SimpleParameterType) {
                SimpleParameterType wanted = (SimpleParameterType) parameter;
                if (wanted.getValue().isEmpty() || !hasParameter(parameters, wanted.getName(), wanted.getValue().get(0).getData())) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    private static boolean hasParameter(List<SimpleParameterType> parameters, String name, String data) {
        for (SimpleParameterType parameter : parameters) {
            if (parameter.getName().equals(name)) {
                for (ParamValueType value : parameter.getValue()) {
                    if (data != null && data.equals(value.getData())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
