/*
 * Maps one PACKAGE_ENTITIES row, which holds the outcome for a single entity inside a Packages
 * row. The JPA annotations sit on the getters, so the provider reads and writes state through each
 * getter/setter pair. A getter's name therefore fixes the property name that queries and mappedBy
 * use. This class owns the link to its package, because Packages.getPackageEntitieses is mapped by
 * the property named packages here.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Результат обработки сущности пакета (таблица PACKAGE_ENTITIES).
 */
@Entity
@Table(name = "PACKAGE_ENTITIES")
public class PackageEntities extends VersionInfo {
    private String guid;
    /**
     * Owning side of the package link, so PACKAGE_ID is written only from this field. A child that
     * is put into the parent's set while this stays null is stored with PACKAGE_ID null.
     */
    private Packages packages;
    private String entityId;
    /**
     * Primitive boolean, so a new row holds false until it is set, and a NULL in IS_SEND_FENRONIA
     * cannot be loaded into it.
     */
    private boolean isSendFenronia;
    private String resultCode;
    private String resultDesc;
    /**
     * The income, charge and payment GUIDs are plain strings rather than relations, so nothing
     * here checks that they point at existing rows.
     */
    private String incomeGuid;
    private String fenroniaCode;
    private String fenroniaDesc;
    private String chargeGuid;
    private String paymentGuid;

    public PackageEntities() {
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
     * No fetch type is given, so the JPA ManyToOne default of eager applies. Loading this row also
     * loads its Packages, which in turn eagerly loads all of that package's entities.
     */
    @ManyToOne
    @JoinColumn(name = "PACKAGE_ID")
    public Packages getPackages() {
        return packages;
    }

    public void setPackages(Packages packages) {
        this.packages = packages;
    }

    @Column(name = "ENTITY_ID")
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Column(name = "IS_SEND_FENRONIA")
    public boolean isIsSendFenronia() {
        return isSendFenronia;
    }

    public void setIsSendFenronia(boolean isSendFenronia) {
        this.isSendFenronia = isSendFenronia;
    }

    @Column(name = "RESULT_CODE")
    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    @Column(name = "RESULT_DESC")
    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    @Column(name = "INCOME_GUID")
    public String getIncomeGuid() {
        return incomeGuid;
    }

    public void setIncomeGuid(String incomeGuid) {
        this.incomeGuid = incomeGuid;
    }

    @Column(name = "FENRONIA_CODE")
    public String getFenroniaCode() {
        return fenroniaCode;
    }

    public void setFenroniaCode(String fenroniaCode) {
        this.fenroniaCode = fenroniaCode;
    }

    @Column(name = "FENRONIA_DESC")
    public String getFenroniaDesc() {
        return fenroniaDesc;
    }

    public void setFenroniaDesc(String fenroniaDesc) {
        this.fenroniaDesc = fenroniaDesc;
    }

    @Column(name = "CHARGE_GUID")
    public String getChargeGuid() {
        return chargeGuid;
    }

    public void setChargeGuid(String chargeGuid) {
        this.chargeGuid = chargeGuid;
    }

    @Column(name = "PAYMENT_GUID")
    public String getPaymentGuid() {
        return paymentGuid;
    }

    public void setPaymentGuid(String paymentGuid) {
        this.paymentGuid = paymentGuid;
    }
}
