/*
 * Maps one RNP_INC_BANKS row, which holds a bank's BIK, name, SWIFT code and correspondent account
 * under a GUID key, read and written through the annotated getters.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Банк из документа о поступлениях (таблица RNP_INC_BANKS).
 */
@Entity
@Table(name = "RNP_INC_BANKS")
public class RnpIncBanks extends VersionInfo {
    /**
     * The key is the GUID, not the BIK, so this mapping allows two rows with the same BIK.
     */
    private String guid;
    /**
     * Every attribute is a plain nullable string, and this class checks neither length nor format.
     */
    private String bik;
    private String name;
    private String swift;
    private String corrBankAccount;

    public RnpIncBanks() {
    }

    @Id
    @Column(name = "GUID", nullable = false)
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Column(name = "BIK")
    public String getBik() {
        return bik;
    }

    public void setBik(String bik) {
        this.bik = bik;
    }

    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "SWIFT")
    public String getSwift() {
        return swift;
    }

    public void setSwift(String swift) {
        this.swift = swift;
    }

    @Column(name = "CORR_BANK_ACCOUNT")
    public String getCorrBankAccount() {
        return corrBankAccount;
    }

    public void setCorrBankAccount(String corrBankAccount) {
        this.corrBankAccount = corrBankAccount;
    }
}
