package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;

/*******************************************
 * Интерфейс для доступа к таблице MESSAGE_DELIVERY_ENTITY
 */
public interface MessageDeliveryEntityDao extends CommonCRUDDao<MessageDeliveryEntity> {
}
