/*
 * JPA entity for one BS_PROVIDERS row, keyed by a GUID string. Because @Id sits on a getter,
 * Hibernate uses property access and reads and writes every column through these getters and
 * setters, so renaming one changes the mapping. The Boolean wrapper fields let NULL flag columns
 * load as null, giving callers three states to handle.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Участник - администратор доходов (таблица BS_PROVIDERS).
 */
@Entity
@Table(name = "BS_PROVIDERS")
public class BsProviders extends VersionInfo {
    /** Типы организаций участника. */
    public enum Types {
        /**
         * orgType is a plain String column with no link to this enum; converting it needs
         * Types.valueOf, which throws IllegalArgumentException for any text that is not exactly a
         * constant name.
         */
        АДБ
    }

    private String guid;
    private String ebppId;
    private Boolean isActive;
    private String orgType;
    private Boolean isDuplicate;
    private String unifoSenderId;
    private String unifoSenderRole;
    /**
     * INN and KPP are stored as free text; this class applies no length or digit check to them.
     */
    private String inn;
    private String kpp;

    public BsProviders() {
    }

    /**
     * Sets only the key and leaves every other property null.
     */
    public BsProviders(String guid) {
        this.guid = guid;
    }

    @Id
    @Column(name = "GUID", nullable = false)
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Column(name = "EBPP_ID")
    public String getEbppId() {
        return ebppId;
    }

    public void setEbppId(String ebppId) {
        this.ebppId = ebppId;
    }

    @Column(name = "IS_ACTIVE")
    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    @Column(name = "ORG_TYPE")
    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    @Column(name = "IS_DUPLICATE")
    public Boolean getIsDuplicate() {
        return isDuplicate;
    }

    public void setIsDuplicate(Boolean isDuplicate) {
        this.isDuplicate = isDuplicate;
    }

    @Column(name = "UNIFO_SENDER_ID")
    public String getUnifoSenderId() {
        return unifoSenderId;
    }

    public void setUnifoSenderId(String unifoSenderId) {
        this.unifoSenderId = unifoSenderId;
    }

    @Column(name = "UNIFO_SENDER_ROLE")
    public String getUnifoSenderRole() {
        return unifoSenderRole;
    }

    public void setUnifoSenderRole(String unifoSenderRole) {
        this.unifoSenderRole = unifoSenderRole;
    }

    @Column(name = "INN")
    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    @Column(name = "KPP")
    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }
}
