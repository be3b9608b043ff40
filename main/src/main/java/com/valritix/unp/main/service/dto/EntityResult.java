/*
 * Pairs an entity ID and an income GUID with an ErrorBean result. The no-argument constructor
 * leaves all three fields null, and the three-argument one stores them unchecked. Any setter can
 * later overwrite any field.
 */
package com.valritix.unp.main.service.dto;

import com.valritix.unp.main.service.util.ErrorBean;

public class EntityResult {

    private String entityId;
    private ErrorBean result;
    private String incomeGuid;

    public EntityResult() {
    }

    public EntityResult(String entityId, ErrorBean result, String incomeGuid) {
        this.entityId = entityId;
        this.result = result;
        this.incomeGuid = incomeGuid;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ErrorBean getResult() {
        return result;
    }

    public void setResult(ErrorBean result) {
        this.result = result;
    }

    public String getIncomeGuid() {
        return incomeGuid;
    }

    public void setIncomeGuid(String incomeGuid) {
        this.incomeGuid = incomeGuid;
    }
}
