/*
 * Maps one PARAMETERS_DEFINITIONS row: a named parameter with an optional default value, attached
 * to a Services row. Persistence goes through the annotated getter/setter pairs.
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
 * Параметр услуги (таблица PARAMETERS_DEFINITIONS).
 */
@Entity
@Table(name = "PARAMETERS_DEFINITIONS")
public class ParametersDefinitions extends VersionInfo {
    private String guid;
    private Services services;
    private String name;
    private String defaultValue;

    public ParametersDefinitions() {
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
     * Owning side for Services.getParametersDefinitionses, which is mapped by this property's
     * name, so SERVICE_GUID is written only from here. The JPA ManyToOne default makes the link
     * eager.
     */
    @ManyToOne
    @JoinColumn(name = "SERVICE_GUID")
    public Services getServices() {
        return services;
    }

    public void setServices(Services services) {
        this.services = services;
    }

    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "DEFAULT_VALUE")
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
