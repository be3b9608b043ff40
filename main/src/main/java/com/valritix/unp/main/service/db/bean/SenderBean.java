/*
 * Holds the provider that sends a message. Each constructor fills one field and leaves the other
 * null, but the setters can fill both, so either getter may return null.
 */
package com.valritix.unp.main.service.db.bean;

import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.CpProviders;

public class SenderBean {

    private BsProviders bsProvider;
    private CpProviders cpProvider;

    public SenderBean(BsProviders bsProvider) {
        this.bsProvider = bsProvider;
    }

    public SenderBean(CpProviders cpProvider) {
        this.cpProvider = cpProvider;
    }

    public BsProviders getBsProvider() {
        return bsProvider;
    }

    public void setBsProvider(BsProviders bsProvider) {
        this.bsProvider = bsProvider;
    }

    public CpProviders getCpProvider() {
        return cpProvider;
    }

    public void setCpProvider(CpProviders cpProvider) {
        this.cpProvider = cpProvider;
    }
}
