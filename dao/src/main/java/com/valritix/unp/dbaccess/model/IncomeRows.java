/*
 * JPA entity for one line of an income document in INCOME_ROWS, keyed by an assigned GUID and
 * mapped through its getters. It is the owning side of the link to its Incomes, holding the
 * INCOME_GUID column, and may point to a Charges row through CHARGE_GUID. Incomes.addRow sets the
 * back-reference, and saving the Incomes cascades to its rows.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Строка сводного документа о поступлениях (таблица INCOME_ROWS).
 */
@Entity
@Table(name = "INCOME_ROWS")
public class IncomeRows extends VersionInfo {
    private String guid;
    /**
     * Owning side of Incomes.incomeRowses (mappedBy = incomes): only this field decides
     * INCOME_GUID, so a row put in that set without setting it is stored with a null INCOME_GUID.
     */
    private Incomes incomes;
    /**
     * Whole number held as Long; a NULL AMOUNT loads as null rather than 0.
     */
    private Long amount;
    /**
     * Plain code string, not a mapped link to CurrenciesCodes, so no reference is checked or
     * loaded for it.
     */
    private String currencyCode;
    /**
     * Held as text, not as a reference to Charges; the Charges link is the separate charges field.
     */
    private String supplierBillNum;
    /**
     * Both dates are TIMESTAMP columns, so the time of day is kept.
     */
    private Date pmntDocDate;
    private Date accDocDate;
    private String transactionId;
    private String transKind;
    private String purpose;
    private String accDocNo;
    private String payerIdentifier;
    private String payerAccNumber;
    private String payerName;
    private Charges charges;

    public IncomeRows() {
    }

    @Id
    @Column(name = "GUID", nullable = false)
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Eager by JPA default, so loading a row loads its whole document, whose rows in turn load
     * eagerly.
     */
    @ManyToOne
    @JoinColumn(name = "INCOME_GUID")
    public Incomes getIncomes() {
        return incomes;
    }

    public void setIncomes(Incomes incomes) {
        this.incomes = incomes;
    }

    @Column(name = "AMOUNT")
    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    @Column(name = "CURRENCY_CODE")
    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    @Column(name = "SUPPLIER_BILL_NUM")
    public String getSupplierBillNum() {
        return supplierBillNum;
    }

    public void setSupplierBillNum(String supplierBillNum) {
        this.supplierBillNum = supplierBillNum;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "PMNT_DOC_DATE")
    public Date getPmntDocDate() {
        return pmntDocDate;
    }

    public void setPmntDocDate(Date pmntDocDate) {
        this.pmntDocDate = pmntDocDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ACC_DOC_DATE")
    public Date getAccDocDate() {
        return accDocDate;
    }

    public void setAccDocDate(Date accDocDate) {
        this.accDocDate = accDocDate;
    }

    @Column(name = "TRANSACTION_ID")
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Column(name = "TRANS_KIND")
    public String getTransKind() {
        return transKind;
    }

    public void setTransKind(String transKind) {
        this.transKind = transKind;
    }

    @Column(name = "PURPOSE")
    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    @Column(name = "ACC_DOC_NO")
    public String getAccDocNo() {
        return accDocNo;
    }

    public void setAccDocNo(String accDocNo) {
        this.accDocNo = accDocNo;
    }

    @Column(name = "PAYER_IDENTIFIER")
    public String getPayerIdentifier() {
        return payerIdentifier;
    }

    public void setPayerIdentifier(String payerIdentifier) {
        this.payerIdentifier = payerIdentifier;
    }

    @Column(name = "PAYER_ACC_NUMBER")
    public String getPayerAccNumber() {
        return payerAccNumber;
    }

    public void setPayerAccNumber(String payerAccNumber) {
        this.payerAccNumber = payerAccNumber;
    }

    @Column(name = "PAYER_NAME")
    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    @ManyToOne
    @JoinColumn(name = "CHARGE_GUID")
    public Charges getCharges() {
        return charges;
    }

    public void setCharges(Charges charges) {
        this.charges = charges;
    }
}
