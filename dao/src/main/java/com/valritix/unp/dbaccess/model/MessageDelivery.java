/*
 * JPA entity for a MESSAGE_DELIVERY row, mapped through its getters: a message body with its
 * recipient, counters, delay, status, lock flag and stored responses. Unlike the other entities
 * shown, its key is the ID column, while GUID is an ordinary column. It owns a cascaded set of
 * MessageDeliveryEntity rows, each holding the MESSAGE_DELIVERY_ID link back to it.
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
 * Сообщение для доставки через мост (таблица MESSAGE_DELIVERY).
 */
@Entity
@Table(name = "MESSAGE_DELIVERY")
public class MessageDelivery extends VersionInfo {
    /** Тип сообщения, хранится по имени константы. */
    public enum TYPE {
        /**
         * type is a String column; TYPE.valueOf on it throws IllegalArgumentException for text
         * that is not a constant name, and renaming F1162 would leave stored rows matching no
         * constant.
         */
        F1162
    }

    /**
     * Primary key with no generator, so it must be assigned before save.
     */
    private String id;
    /**
     * Separate from the key and not marked unique in this mapping, so the mapping alone does not
     * stop two rows from sharing a GUID.
     */
    private String guid;
    private String message;
    private String recipient;
    /**
     * maxCount, sentCount and delay are wrapper Longs with no unit or bound fixed here; each loads
     * as null when its column is NULL.
     */
    private Long maxCount;
    private Long sentCount;
    private Long delay;
    /**
     * isSoap and isLocked are wrapper Booleans, so null is a third state besides true and false.
     */
    private Boolean isSoap;
    private String messageType;
    private String innerPackageId;
    /**
     * Integer status, distinct from statusResponse, which stores a response text.
     */
    private Integer status;
    private Date creationDate;
    private Boolean isLocked;
    private String type;
    /**
     * Created empty; it is the inverse side of MessageDeliveryEntity.messageDelivery, so an entity
     * put in this set without that field set is stored with a null MESSAGE_DELIVERY_ID.
     */
    private Set<MessageDeliveryEntity> messageDeliveryEntities = new HashSet<MessageDeliveryEntity>(0);
    private String response;
    private String statusResponse;
    private Date lastSentDate;
    private String packageId;

    public MessageDelivery() {
    }

    @Id
    @Column(name = "ID", nullable = false)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "GUID")
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Lob
    @Column(name = "MESSAGE")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Column(name = "RECIPIENT")
    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    @Column(name = "MAX_COUNT")
    public Long getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Long maxCount) {
        this.maxCount = maxCount;
    }

    @Column(name = "SENT_COUNT")
    public Long getSentCount() {
        return sentCount;
    }

    public void setSentCount(Long sentCount) {
        this.sentCount = sentCount;
    }

    @Column(name = "DELAY")
    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

    @Column(name = "IS_SOAP")
    public Boolean getIsSoap() {
        return isSoap;
    }

    public void setIsSoap(Boolean isSoap) {
        this.isSoap = isSoap;
    }

    @Column(name = "MESSAGE_TYPE")
    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    @Column(name = "INNER_PACKAGE_ID")
    public String getInnerPackageId() {
        return innerPackageId;
    }

    public void setInnerPackageId(String innerPackageId) {
        this.innerPackageId = innerPackageId;
    }

    @Column(name = "STATUS")
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATION_DATE")
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Column(name = "IS_LOCKED")
    public Boolean getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(Boolean isLocked) {
        this.isLocked = isLocked;
    }

    @Column(name = "TYPE")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Loaded by one extra select per message whenever the message loads; CascadeType.ALL carries
     * save, update and delete from the message to every entity in the set.
     */
    @Fetch(FetchMode.SELECT)
    @OneToMany(mappedBy = "messageDelivery", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    public Set<MessageDeliveryEntity> getMessageDeliveryEntities() {
        return messageDeliveryEntities;
    }

    public void setMessageDeliveryEntities(Set<MessageDeliveryEntity> messageDeliveryEntities) {
        this.messageDeliveryEntities = messageDeliveryEntities;
    }

    /**
     * Both response texts are LOB strings, like the message body.
     */
    @Lob
    @Column(name = "RESPONSE")
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Lob
    @Column(name = "STATUS_RESPONSE")
    public String getStatusResponse() {
        return statusResponse;
    }

    public void setStatusResponse(String statusResponse) {
        this.statusResponse = statusResponse;
    }

    /**
     * TIMESTAMP, so the time of day is kept, as it is for CREATION_DATE.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_SENT_DATE")
    public Date getLastSentDate() {
        return lastSentDate;
    }

    public void setLastSentDate(Date lastSentDate) {
        this.lastSentDate = lastSentDate;
    }

    @Column(name = "PACKAGE_ID")
    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
}
