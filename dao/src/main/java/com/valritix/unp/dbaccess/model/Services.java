/*
 * Maps one SERVICES row: a service code with an active flag, its provider through BSP_GUID, and
 * the ParametersDefinitions rows that belong to it. Persistence goes through the annotated
 * getter/setter pairs. The DAO test shows getActiveByCodeSilent returning a service only when
 * exactly one active row has the code: an inactive row with the same code is ignored, and two
 * active rows give null.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Услуга каталога (таблица SERVICES).
 */
@Entity
@Table(name = "SERVICES")
public class Services extends VersionInfo {
    private String guid;
    private boolean isActive;
    private String code;
    private BsProviders servicesProviders;
    /**
     * Starts as an empty set, so a new service never returns null here.
     */
    private Set<ParametersDefinitions> parametersDefinitionses = new HashSet<ParametersDefinitions>(0);

    public Services() {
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

    @Column(name = "CODE")
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @ManyToOne
    @JoinColumn(name = "BSP_GUID")
    public BsProviders getServicesProviders() {
        return servicesProviders;
    }

    public void setServicesProviders(BsProviders servicesProviders) {
        this.servicesProviders = servicesProviders;
    }

    /**
     * Loaded eagerly by a separate SELECT and cascaded in full. ParametersDefinitions.services
     * owns SERVICE_GUID, so each added parameter also needs setServices(this).
     */
    @Fetch(FetchMode.SELECT)
    @OneToMany(mappedBy = "services", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    public Set<ParametersDefinitions> getParametersDefinitionses() {
        return parametersDefinitionses;
    }

    public void setParametersDefinitionses(Set<ParametersDefinitions> parametersDefinitionses) {
        this.parametersDefinitionses = parametersDefinitionses;
    }
}
