/*
 * JPA entity with one column: the currency code string is both the whole row and its primary key.
 * No generator is declared, so the caller sets the code through the constructor or setter before
 * save.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Код валюты (таблица CURRENCIES_CODES).
 */
@Entity
@Table(name = "CURRENCIES_CODES")
public class CurrenciesCodes extends VersionInfo {
    private String code;

    public CurrenciesCodes() {
    }

    public CurrenciesCodes(String code) {
        this.code = code;
    }

    @Id
    @Column(name = "CODE", nullable = false)
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
