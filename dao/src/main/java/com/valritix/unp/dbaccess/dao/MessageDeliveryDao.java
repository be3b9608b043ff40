/*
 * Declares data access for message delivery rows, adding one batch query for messages to process
 * on top of the shared CRUD operations.
 */
package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.MessageDelivery;

import java.util.List;

/***********************************************
 * Интерфейс для доступа к таблице MESSAGE_DELIVERY
 */
public interface MessageDeliveryDao extends CommonCRUDDao<MessageDelivery> {
    /**
     * Returns at most messageBlockCount messages whose status is in messageStatus; further filters
     * and ordering are added by the implementation.
     */
    List<MessageDelivery> getAllActiveMessages(int messageBlockCount, List<Integer> messageStatus);
}
