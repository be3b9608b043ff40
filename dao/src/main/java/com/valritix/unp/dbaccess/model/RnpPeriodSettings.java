/*
 * Maps one RNP_PERIOD_SETTINGS row: the date of the last export together with the delay and
 * interval values stored beside it.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Настройки периодической выгрузки, в секундах (таблица RNP_PERIOD_SETTINGS).
 */
@Entity
@Table(name = "RNP_PERIOD_SETTINGS")
public class RnpPeriodSettings extends VersionInfo {
    private String guid;
    private Date lastExportDate;
    /**
     * Boxed Integers, so a missing DELAY or EXPORT_INTERVAL reads as null, and unboxing it throws
     * NullPointerException.
     */
    private Integer delay;
    private Integer interval;

    public RnpPeriodSettings() {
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
    @Column(name = "LAST_EXPORT_DATE")
    public Date getLastExportDate() {
        return lastExportDate;
    }

    public void setLastExportDate(Date lastExportDate) {
        this.lastExportDate = lastExportDate;
    }

    @Column(name = "DELAY")
    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    /**
     * The property is named interval but the column is EXPORT_INTERVAL. Queries on the entity must
     * use interval, and native SQL must use EXPORT_INTERVAL.
     */
    @Column(name = "EXPORT_INTERVAL")
    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }
}
