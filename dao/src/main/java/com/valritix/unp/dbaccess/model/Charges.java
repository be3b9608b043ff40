/*
 * JPA entity for a charge row in CHARGES, keyed by an assigned GUID and mapped through its
 * getters. It links to the issuing BsProviders row through BSP_GUID and to another Charges row
 * through ORIGINAL_CHARGE_GUID. It also keeps the source document as a LOB byte array.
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
 * Начисление (таблица CHARGES).
 */
@Entity
@Table(name = "CHARGES")
public class Charges extends VersionInfo {
    /** Значения ChangeStatus/Meaning начисления. */
    public static final int CHARGE_STATUS_NEW = 1;
    /**
     * Plain int constants rather than an enum, so nothing in this class limits status to them.
     * Comparing getStatus() with them unboxes the Integer, which throws NullPointerException if
     * STATUS was NULL.
     */
    public static final int CHARGE_STATUS_CHANGE = 2;
    public static final int CHARGE_STATUS_CANCEL = 3;
    public static final int CHARGE_STATUS_UNCANCEL = 4;

    private String guid;
    /**
     * Primitive flags: a new Charges starts with false, and a NULL IS_ACTIVE or IS_DUPLICATE
     * cannot be set into them on load.
     */
    private boolean isActive;
    private boolean isDuplicate;
    /**
     * Self-reference to the charge named in ORIGINAL_CHARGE_GUID; it is null when that column is
     * NULL.
     */
    private Charges charges;
    private String billId;
    private byte[] srcDoc;
    private BsProviders bsProviders;
    private Date validUntil;
    private String type;
    private Integer status;
    /**
     * Primitive, so it reads 0 on a new object and AUTO_CANCEL_COUNT must not be NULL on load.
     */
    private int autoCancelCount;
    private Date autoCancelLastDate;

    public Charges() {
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

    @Column(name = "IS_DUPLICATE")
    public boolean isIsDuplicate() {
        return isDuplicate;
    }

    public void setIsDuplicate(boolean isDuplicate) {
        this.isDuplicate = isDuplicate;
    }

    @ManyToOne
    @JoinColumn(name = "ORIGINAL_CHARGE_GUID")
    public Charges getCharges() {
        return charges;
    }

    public void setCharges(Charges charges) {
        this.charges = charges;
    }

    @Column(name = "BILL_ID")
    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    @Lob
    @Column(name = "SRC_DOC")
    public byte[] getSrcDoc() {
        return srcDoc;
    }

    public void setSrcDoc(byte[] srcDoc) {
        this.srcDoc = srcDoc;
    }

    @ManyToOne
    @JoinColumn(name = "BSP_GUID")
    public BsProviders getBsProviders() {
        return bsProviders;
    }

    public void setBsProviders(BsProviders bsProviders) {
        this.bsProviders = bsProviders;
    }

    /**
     * TIMESTAMP keeps the time of day as well as the date; the same holds for
     * AUTOCANCEL_LAST_DATE.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "VALID_UNTIL")
    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    @Column(name = "TYPE")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Column(name = "STATUS")
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Column(name = "AUTO_CANCEL_COUNT")
    public int getAutoCancelCount() {
        return autoCancelCount;
    }

    public void setAutoCancelCount(int autoCancelCount) {
        this.autoCancelCount = autoCancelCount;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "AUTOCANCEL_LAST_DATE")
    public Date getAutoCancelLastDate() {
        return autoCancelLastDate;
    }

    public void setAutoCancelLastDate(Date autoCancelLastDate) {
        this.autoCancelLastDate = autoCancelLastDate;
    }
}
