/*
 * JPA entity for an income document in INCOMES, keyed by an assigned GUID and mapped through its
 * getters. It ties the document to the payee and payer banks in RNP_INC_BANKS, to a CP_PROVIDERS
 * and a BS_PROVIDERS participant, and owns its IncomeRows as a cascaded one-to-many set. Rows are
 * attached with addRow, which sets the back-reference that writes INCOME_GUID. The set starts
 * empty, so this works on a new object, and loading a document brings its rows in with a second
 * select.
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Сводный документ о поступлениях (таблица INCOMES).
 */
@Entity
@Table(name = "INCOMES")
public class Incomes extends VersionInfo {
    private String guid;
    /**
     * Primitive flags: false on a new object, and a NULL column cannot be set into them on load;
     * the same holds for isUncertain.
     */
    private boolean isActive;
    private String incomeId;
    private String version;
    private String payeeInn;
    private String payeeKpp;
    private String payeeName;
    private String payeeAccNumber;
    /**
     * Two separate many-to-one links to the same RNP_INC_BANKS table, told apart only by join
     * column: PAYEE_BANK_GUID here and PAYER_BANK_GUID below.
     */
    private RnpIncBanks rnpIncBanksByPayeeBankGuid;
    private RnpIncBanks rnpIncBanksByPayerBankGuid;
    /**
     * Either participant link may be null; nothing in this class requires one or both to be set.
     */
    private CpProviders cpProviders;
    private BsProviders bsProviders;
    private String okato;
    private String kbk;
    private String docNumber;
    private Date docDate;
    /**
     * Source document bytes kept as a LOB and loaded together with the entity, since no lazy fetch
     * is declared.
     */
    private byte[] srcDoc;
    private String ufk;
    private boolean isUncertain;
    private String reason;
    /**
     * Integer, so a NULL STATUS stays null; the codes this column takes are not defined in this
     * class.
     */
    private Integer status;
    /**
     * Stored as a bare GUID string, not a mapped reference, so Hibernate neither loads nor checks
     * the Incomes it names.
     */
    private String cancelIncGuid;
    private Date registerDate;
    private Date creationDate;
    /**
     * Starts as an empty HashSet so addRow works before the first save; on load Hibernate puts its
     * own collection in through the setter.
     */
    private Set<IncomeRows> incomeRowses = new HashSet<IncomeRows>(0);

    public Incomes() {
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

    @Column(name = "INCOME_ID")
    public String getIncomeId() {
        return incomeId;
    }

    public void setIncomeId(String incomeId) {
        this.incomeId = incomeId;
    }

    @Column(name = "VERSION")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Column(name = "PAYEE_INN")
    public String getPayeeInn() {
        return payeeInn;
    }

    public void setPayeeInn(String payeeInn) {
        this.payeeInn = payeeInn;
    }

    @Column(name = "PAYEE_KPP")
    public String getPayeeKpp() {
        return payeeKpp;
    }

    public void setPayeeKpp(String payeeKpp) {
        this.payeeKpp = payeeKpp;
    }

    @Column(name = "PAYEE_NAME")
    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    @Column(name = "PAYEE_ACC_NUMBER")
    public String getPayeeAccNumber() {
        return payeeAccNumber;
    }

    public void setPayeeAccNumber(String payeeAccNumber) {
        this.payeeAccNumber = payeeAccNumber;
    }

    @ManyToOne
    @JoinColumn(name = "PAYEE_BANK_GUID")
    public RnpIncBanks getRnpIncBanksByPayeeBankGuid() {
        return rnpIncBanksByPayeeBankGuid;
    }

    public void setRnpIncBanksByPayeeBankGuid(RnpIncBanks rnpIncBanksByPayeeBankGuid) {
        this.rnpIncBanksByPayeeBankGuid = rnpIncBanksByPayeeBankGuid;
    }

    @ManyToOne
    @JoinColumn(name = "PAYER_BANK_GUID")
    public RnpIncBanks getRnpIncBanksByPayerBankGuid() {
        return rnpIncBanksByPayerBankGuid;
    }

    public void setRnpIncBanksByPayerBankGuid(RnpIncBanks rnpIncBanksByPayerBankGuid) {
        this.rnpIncBanksByPayerBankGuid = rnpIncBanksByPayerBankGuid;
    }

    @ManyToOne
    @JoinColumn(name = "CPP_GUID")
    public CpProviders getCpProviders() {
        return cpProviders;
    }

    public void setCpProviders(CpProviders cpProviders) {
        this.cpProviders = cpProviders;
    }

    @ManyToOne
    @JoinColumn(name = "BSP_GUID")
    public BsProviders getBsProviders() {
        return bsProviders;
    }

    public void setBsProviders(BsProviders bsProviders) {
        this.bsProviders = bsProviders;
    }

    @Column(name = "OKATO")
    public String getOkato() {
        return okato;
    }

    public void setOkato(String okato) {
        this.okato = okato;
    }

    @Column(name = "KBK")
    public String getKbk() {
        return kbk;
    }

    public void setKbk(String kbk) {
        this.kbk = kbk;
    }

    @Column(name = "DOC_NUMBER")
    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DOC_DATE")
    public Date getDocDate() {
        return docDate;
    }

    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    @Lob
    @Column(name = "SRC_DOC")
    public byte[] getSrcDoc() {
        return srcDoc;
    }

    public void setSrcDoc(byte[] srcDoc) {
        this.srcDoc = srcDoc;
    }

    @Column(name = "UFK")
    public String getUfk() {
        return ufk;
    }

    public void setUfk(String ufk) {
        this.ufk = ufk;
    }

    @Column(name = "IS_UNCERTAIN")
    public boolean isIsUncertain() {
        return isUncertain;
    }

    public void setIsUncertain(boolean isUncertain) {
        this.isUncertain = isUncertain;
    }

    @Column(name = "REASON")
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Column(name = "STATUS")
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Column(name = "CANCEL_INC_GUID")
    public String getCancelIncGuid() {
        return cancelIncGuid;
    }

    public void setCancelIncGuid(String cancelIncGuid) {
        this.cancelIncGuid = cancelIncGuid;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "REGISTER_DATE")
    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATION_DATE")
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * EAGER with FetchMode.SELECT means the rows come in a separate query right after the
     * document, not a join, so loading n documents issues n more selects. CascadeType.ALL carries
     * save, update, delete and the other operations from the document to every row in the set.
     */
    @Fetch(FetchMode.SELECT)
    @OneToMany(mappedBy = "incomes", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    public Set<IncomeRows> getIncomeRowses() {
        return incomeRowses;
    }

    /**
     * Leaves the rows' incomes fields untouched, so rows in a set passed here must already point
     * back to this document for INCOME_GUID to be written.
     */
    public void setIncomeRowses(Set<IncomeRows> incomeRowses) {
        this.incomeRowses = incomeRowses;
    }
    /**
     * Добавляет строку к документу и связывает её с ним; строки сохраняются вместе с документом.
     */
    public void addRow(IncomeRows row) {
        // Setting the owning side is what writes INCOME_GUID; adding the row to the set alone
        // would leave that column null.
        row.setIncomes(this);
        // The cascade on incomeRowses then saves the row when this document is saved or flushed.
        incomeRowses.add(row);
    }
}
