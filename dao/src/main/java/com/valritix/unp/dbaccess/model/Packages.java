/*
 * Maps one PACKAGES row: the raw request bytes of a package, a status string, insert and update
 * timestamps, error details, and the PackageEntities rows that belong to it. Persistence goes
 * through the annotated getter/setter pairs. The children are owned by PackageEntities.packages
 * and are saved and removed together with this row.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Пакет асинхронной загрузки (таблица PACKAGES).
 */
@Entity
@Table(name = "PACKAGES")
public class Packages extends VersionInfo {
    /** Состояние пакета, хранится по имени константы. */
    public enum PackageStatusCode {
        /**
         * Only these three constants are declared, but getStatus and setStatus use String, so this
         * class does not limit the column to their names.
         */
        NEW, ERROR, FINISHED
    }

    private String id;
    private String status;
    private Date insertDate;
    private byte[] fullRequest;
    private Date updateDate;
    private String errorText;
    private String errorCode;
    private String errorDesc;
    private String fenroniaErrorText;
    /**
     * Starts as an empty set, so a new package returns an empty collection rather than null before
     * anything is loaded or set.
     */
    private Set<PackageEntities> packageEntitieses = new HashSet<PackageEntities>(0);

    public Packages() {
    }

    @Id
    @Column(name = "ID", nullable = false)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "STATUS")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "INSERT_DATE")
    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    @Lob
    @Column(name = "FULL_REQUEST")
    public byte[] getFullRequest() {
        return fullRequest;
    }

    public void setFullRequest(byte[] fullRequest) {
        this.fullRequest = fullRequest;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "UPDATE_DATE")
    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Lob
    @Column(name = "ERROR_TEXT")
    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    @Column(name = "ERROR_CODE")
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Column(name = "ERROR_DESC")
    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    @Lob
    @Column(name = "FENRONIA_ERROR_TEXT")
    public String getFenroniaErrorText() {
        return fenroniaErrorText;
    }

    public void setFenroniaErrorText(String fenroniaErrorText) {
        this.fenroniaErrorText = fenroniaErrorText;
    }

    /**
     * The children are fetched eagerly, using a separate SELECT for each package, and cascade ALL
     * saves, merges and deletes them along with the package. Because the child side owns
     * PACKAGE_ID, every PackageEntities added here also needs setPackages(this).
     */
    @Fetch(FetchMode.SELECT)
    @OneToMany(mappedBy = "packages", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    public Set<PackageEntities> getPackageEntitieses() {
        return packageEntitieses;
    }

    public void setPackageEntitieses(Set<PackageEntities> packageEntitieses) {
        this.packageEntitieses = packageEntitieses;
    }
}
