/*
 * Selects the next batch of message deliveries to send: unlocked package messages of type F1162
 * with a requested status. Each must be either never sent or sent longer ago than its own per-row
 * delay, and the oldest come first.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.MessageDelivery;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**************************************************
 * Реализация интерфейса для доступа к таблице MESSAGE_DELIVERY
 */
@Repository("messageDeliveryDao")
public class MessageDeliveryDaoImpl extends GenericDao<MessageDelivery> implements MessageDeliveryDao {
    public MessageDeliveryDaoImpl() {
        super(MessageDelivery.class);
    }
    
    @Override
    public List<MessageDelivery> getAllActiveMessages(int messageBlockCount, List<Integer> messageStatus) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("messageType", "Package"));
        criteria.add(Restrictions.eq("isLocked", false));
        criteria.add(Restrictions.eq("type", MessageDelivery.TYPE.F1162.name()));
        
        criteria.add(Restrictions.in("status", messageStatus));
        Disjunction logicalOr = Restrictions.disjunction();
        logicalOr.add(Restrictions.isNull("lastSentDate"));
        // Unlike the charges query, the delay comes from each row's own column and is compared in
        // seconds: a delay of 60 lets a message last sent 61 seconds ago through.
        logicalOr.add(Restrictions.sqlRestriction("(SYSDATE - last_sent_date)*24*60*60 > delay"));
        criteria.add(logicalOr);
        // Ordering by creation date before the limit makes each batch take the oldest eligible
        // messages.
        criteria.addOrder(Order.asc("creationDate"));
        criteria.setMaxResults(messageBlockCount);
        return criteria.list();
    }
}
