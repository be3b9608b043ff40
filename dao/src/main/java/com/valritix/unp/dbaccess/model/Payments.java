/*
 * Maps one PAYMENTS row: a payment's identifiers, flags, dates, amount and bank details, plus
 * links to its charge, currency, provider and another Payments row. The annotations sit on the
 * getters, so every getter/setter pair is a persisted property, and the getter name is the
 * property name queries must use. None of the four ManyToOne links sets a fetch type, so under the
 * JPA default all of them load eagerly with the payment. The DAO tests look payments up by
 * paymentId: getByUip returned the active row over an inactive one, and getUniqueByUipPeriodical
 * returned the periodical row.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Платёж (таблица PAYMENTS).
 */
@Entity
@Table(name = "PAYMENTS")
public class Payments extends VersionInfo {
    private String guid;
    /**
     * The active, periodical and duplicate flags are primitives, so they are false on a new
     * Payments until set, and NULL in those columns cannot be loaded into them.
     */
    private boolean isActive;
    /**
     * Self-reference to another Payments row through ORIGINAL_PAYMENT_GUID. Since it is eager,
     * loading a payment also loads that row and, in turn, whatever that row points to.
     */
    private Payments payments;
    /**
     * The value the DAO calls the UIP: the test helper payment(uip, ...) stores its uip argument
     * here, and getByUip finds the payment by it.
     */
    private String paymentId;
    private boolean isPeriodical;
    private boolean isDuplicate;
    private Date creationDate;
    private Date registerDate;
    private String supplierBillNum;
    private String purpose;
    /**
     * A boxed Long, so an unset amount stays null rather than 0, and unboxing it without a check
     * throws NullPointerException.
     */
    private Long amount;
    private Date receiptDate;
    private Date executionDate;
    private Date paymentDate;
    /**
     * The Integer STATUS column sits beside the String PAYMENT_STATUS column; they are separate,
     * and nothing in this class keeps the two in step.
     */
    private Integer status;
    private String paymentBankName;
    private String bikBankPayment;
    private String kbk;
    private String okato;
    private CurrenciesCodes currenciesCodes;
    private byte[] srcDoc;
    private Charges charges;
    private String type;
    private String paymentStatus;
    private String payeeBankBik;
    private String accNum;
    private BsProviders bsProvidersBySpBspGuid;

    public Payments() {
    }

    @Id
    @Column(name = "GUID", nullable = false)
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Column(name = "IS_ACTIVE")
    public boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    @ManyToOne
    @JoinColumn(name = "ORIGINAL_PAYMENT_GUID")
    public Payments getPayments() {
        return payments;
    }

    public void setPayments(Payments payments) {
        this.payments = payments;
    }

    @Column(name = "PAYMENT_ID")
    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    @Column(name = "IS_PERIODICAL")
    public boolean isIsPeriodical() {
        return isPeriodical;
    }

    public void setIsPeriodical(boolean isPeriodical) {
        this.isPeriodical = isPeriodical;
    }

    @Column(name = "IS_DUPLICATE")
    public boolean isIsDuplicate() {
        return isDuplicate;
    }

    public void setIsDuplicate(boolean isDuplicate) {
        this.isDuplicate = isDuplicate;
    }

    /**
     * TIMESTAMP keeps the time of day, for this column and for the other date columns in this
     * class.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATION_DATE")
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "REGISTER_DATE")
    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    @Column(name = "SUPPLIER_BILL_NUM")
    public String getSupplierBillNum() {
        return supplierBillNum;
    }

    public void setSupplierBillNum(String supplierBillNum) {
        this.supplierBillNum = supplierBillNum;
    }

    @Column(name = "PURPOSE")
    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    @Column(name = "AMOUNT")
    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "RECEIPT_DATE")
    public Date getReceiptDate() {
        return receiptDate;
    }

    public void setReceiptDate(Date receiptDate) {
        this.receiptDate = receiptDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EXECUTION_DATE")
    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "PAYMENT_DATE")
    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    @Column(name = "STATUS")
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Column(name = "PAYMENT_BANK_NAME")
    public String getPaymentBankName() {
        return paymentBankName;
    }

    public void setPaymentBankName(String paymentBankName) {
        this.paymentBankName = paymentBankName;
    }

    @Column(name = "BIK_BANK_PAYMENT")
    public String getBikBankPayment() {
        return bikBankPayment;
    }

    public void setBikBankPayment(String bikBankPayment) {
        this.bikBankPayment = bikBankPayment;
    }

    @Column(name = "KBK")
    public String getKbk() {
        return kbk;
    }

    public void setKbk(String kbk) {
        this.kbk = kbk;
    }

    @Column(name = "OKATO")
    public String getOkato() {
        return okato;
    }

    public void setOkato(String okato) {
        this.okato = okato;
    }

    @ManyToOne
    @JoinColumn(name = "CURRENCY_CODE")
    public CurrenciesCodes getCurrenciesCodes() {
        return currenciesCodes;
    }

    public void setCurrenciesCodes(CurrenciesCodes currenciesCodes) {
        this.currenciesCodes = currenciesCodes;
    }

    /**
     * Stored as a binary LOB. The getter returns and the setter keeps the same array instance,
     * with no copy made.
     */
    @Lob
    @Column(name = "SRC_DOC")
    public byte[] getSrcDoc() {
        return srcDoc;
    }

    public void setSrcDoc(byte[] srcDoc) {
        this.srcDoc = srcDoc;
    }

    /**
     * Direct link to a charge through CHARGE_GUID. PaymentsToCharge holds a separate
     * charge/payment link with its own balance, status and dates.
     */
    @ManyToOne
    @JoinColumn(name = "CHARGE_GUID")
    public Charges getCharges() {
        return charges;
    }

    public void setCharges(Charges charges) {
        this.charges = charges;
    }

    @Column(name = "TYPE")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Column(name = "PAYMENT_STATUS")
    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    @Column(name = "PAYEE_BANK_BIK")
    public String getPayeeBankBik() {
        return payeeBankBik;
    }

    public void setPayeeBankBik(String payeeBankBik) {
        this.payeeBankBik = payeeBankBik;
    }

    @Column(name = "ACC_NUM")
    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    /**
     * Provider joined on SP_BSP_GUID. Queries must name it by its property name,
     * bsProvidersBySpBspGuid.
     */
    @ManyToOne
    @JoinColumn(name = "SP_BSP_GUID")
    public BsProviders getBsProvidersBySpBspGuid() {
        return bsProvidersBySpBspGuid;
    }

    public void setBsProvidersBySpBspGuid(BsProviders bsProvidersBySpBspGuid) {
        this.bsProvidersBySpBspGuid = bsProvidersBySpBspGuid;
    }
}
