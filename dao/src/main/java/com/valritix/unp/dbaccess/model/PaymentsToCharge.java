/*
 * Maps one PAYMENTS_TO_CHARGES row: a dated link between a Charges row and a Payments row, with a
 * balance, a status and flags. Both links load eagerly under the JPA ManyToOne default. The
 * payment side may be null: the DAO test stores a periodical link with no payment, and
 * getLastByUinAndUip finds it when given a blank payment argument. When a payment GUID is given,
 * that lookup returns the periodical link with the latest CREATION_DATE and skips non-periodical
 * links.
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
 * Привязка платежа к начислению (таблица PAYMENTS_TO_CHARGES).
 */
@Entity
@Table(name = "PAYMENTS_TO_CHARGES")
public class PaymentsToCharge extends VersionInfo {
    private String guid;
    private Date creationDate;
    private Integer status;
    private Charges charges;
    private Payments payments;
    /**
     * May be null on a new link; nothing in this class derives it from the charge or the payment.
     */
    private Long balance;
    /**
     * A boxed Boolean, so IS_ACTIVE may load as null, unlike the primitive isReconcilable and
     * isPeriodical below, which default to false.
     */
    private Boolean isActive;
    private Date changeDate;
    private boolean isReconcilable;
    private boolean isPeriodical;

    public PaymentsToCharge() {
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
     * Decides which link getLastByUinAndUip returns. With periodical links 2 hours and 1 hour old
     * for the same charge and payment, the 1-hour-old link is returned.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATION_DATE")
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Column(name = "STATUS")
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @ManyToOne
    @JoinColumn(name = "CHARGE_GUID")
    public Charges getCharges() {
        return charges;
    }

    public void setCharges(Charges charges) {
        this.charges = charges;
    }

    @ManyToOne
    @JoinColumn(name = "PAYMENT_GUID")
    public Payments getPayments() {
        return payments;
    }

    public void setPayments(Payments payments) {
        this.payments = payments;
    }

    @Column(name = "BALANCE")
    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    @Column(name = "IS_ACTIVE")
    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CHANGE_DATE")
    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    @Column(name = "IS_RECONCILABLE")
    public boolean isIsReconcilable() {
        return isReconcilable;
    }

    public void setIsReconcilable(boolean isReconcilable) {
        this.isReconcilable = isReconcilable;
    }

    @Column(name = "IS_PERIODICAL")
    public boolean isIsPeriodical() {
        return isPeriodical;
    }

    public void setIsPeriodical(boolean isPeriodical) {
        this.isPeriodical = isPeriodical;
    }
}
