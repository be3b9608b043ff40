package com.valritix.unp.dbaccess.dao.common;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * Базовый класс от которого наследуются все Entity и который предоставляет
 * механизм оптимистической блокировки.
 */
@MappedSuperclass
public abstract class VersionInfo {

    private long versionNumber = 0;

    /**
     * Hibernate bumps this on each update and rejects a write whose version no longer matches the
     * stored row.
     */
    @Version
    @Column(name = "VERSION_NUMBER", nullable = false)
    public long getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
    }

}
