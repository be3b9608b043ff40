/*
 * JPA entity for a MESSAGE_DELIVERY_ENTITY row, keyed by an assigned GUID and mapped through its
 * getters. It names one entity by entityId and carries a text status and its description for that
 * entity within its parent message.
 */
package com.valritix.unp.dbaccess.model;

import com.valritix.unp.dbaccess.dao.common.VersionInfo;


import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Сущность, доставляемая в составе сообщения (таблица MESSAGE_DELIVERY_ENTITY).
 */
@Entity
@Table(name = "MESSAGE_DELIVERY_ENTITY")
public class MessageDeliveryEntity extends VersionInfo {
    private String guid;
    /**
     * Held as plain text, not as a mapped reference, so no table is checked or loaded for it.
     */
    private String entityId;
    /**
     * Owning side of MessageDelivery.messageDeliveryEntities: this field alone writes
     * MESSAGE_DELIVERY_ID, and it loads eagerly by JPA default.
     */
    private MessageDelivery messageDelivery;
    /**
     * A String status, unlike the Integer status of MessageDelivery.
     */
    private String status;
    private String statusDesc;

    public MessageDeliveryEntity() {
    }

    @Id
    @Column(name = "GUID", nullable = false)
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Column(name = "ENTITY_ID")
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @ManyToOne
    @JoinColumn(name = "MESSAGE_DELIVERY_ID")
    public MessageDelivery getMessageDelivery() {
        return messageDelivery;
    }

    public void setMessageDelivery(MessageDelivery messageDelivery) {
        this.messageDelivery = messageDelivery;
    }

    @Column(name = "STATUS")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Column(name = "STATUS_DESC")
    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }
}
