/*
 * Maps one RNP_PERIOD_JOBS row for a periodic export run: its insert, start and end timestamps,
 * its type and status, the provider it belongs to, a user GUID, and the text of the last request
 * and response. Persistence goes through the annotated getter/setter pairs.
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
 * Запуск периодической выгрузки (таблица RNP_PERIOD_JOBS).
 */
@Entity
@Table(name = "RNP_PERIOD_JOBS")
public class RnpPeriodJobs extends VersionInfo {
    private String guid;
    private Date insertDate;
    /**
     * Both dates are TIMESTAMPs that keep the time of day, and nothing here requires startDate to
     * come before endDate.
     */
    private Date startDate;
    private Date endDate;
    private String type;
    /**
     * type and status are free strings; no enum limits their values in this class.
     */
    private String status;
    /**
     * Eager by the JPA ManyToOne default and joined on BSP_GUID. userGuid, by contrast, is a bare
     * string with no relation behind it.
     */
    private BsProviders bsProviders;
    private String userGuid;
    private String lastResponse;
    private String lastRequest;

    public RnpPeriodJobs() {
    }

    @Id
    @Column(name = "GUID", nullable = false)
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "INSERT_DATE")
    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_DATE")
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "END_DATE")
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Column(name = "TYPE")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Column(name = "STATUS")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @ManyToOne
    @JoinColumn(name = "BSP_GUID")
    public BsProviders getBsProviders() {
        return bsProviders;
    }

    public void setBsProviders(BsProviders bsProviders) {
        this.bsProviders = bsProviders;
    }

    @Column(name = "USER_GUID")
    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    @Lob
    @Column(name = "LAST_RESPONSE")
    public String getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(String lastResponse) {
        this.lastResponse = lastResponse;
    }

    @Lob
    @Column(name = "LAST_REQUEST")
    public String getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(String lastRequest) {
        this.lastRequest = lastRequest;
    }
}
