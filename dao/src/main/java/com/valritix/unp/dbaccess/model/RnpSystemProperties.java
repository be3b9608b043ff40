/*
 * Maps RNP_SYSTEM_PROPERTIES as name/value pairs, one row per property.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Системная настройка (таблица RNP_SYSTEM_PROPERTIES).
 */
@Entity
@Table(name = "RNP_SYSTEM_PROPERTIES")
public class RnpSystemProperties extends VersionInfo {
    private String name;
    private String value;

    public RnpSystemProperties() {
    }

    /**
     * The property name is itself the primary key, so names are unique and a lookup by id returns
     * at most one row.
     */
    @Id
    @Column(name = "PROPERTY_NAME", nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "PROPERTY_VALUE")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
