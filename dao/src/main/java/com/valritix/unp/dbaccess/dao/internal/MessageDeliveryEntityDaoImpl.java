/*
 * Registers the message delivery entity DAO as a Spring repository; it adds no queries, so all its
 * behaviour is the CRUD inherited from the generic base, bound to the entity class passed to
 * super.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.MessageDeliveryEntityDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;

import org.springframework.stereotype.Repository;

/*********************************************************
 * Реализация интерфейса для доступа к таблице MESSAGE_DELIVERY_ENTITY
 */
@Repository("messageDeliveryEntityDao")
public class MessageDeliveryEntityDaoImpl extends GenericDao<MessageDeliveryEntity> implements MessageDeliveryEntityDao {
    public MessageDeliveryEntityDaoImpl() {
        super(MessageDeliveryEntity.class);
    }
}
