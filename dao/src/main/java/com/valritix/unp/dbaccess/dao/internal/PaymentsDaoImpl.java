/*
 * Implements two payment lookups by payment identifier on top of the generic Hibernate DAO, one
 * restricted to active rows and one to periodical rows.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.PaymentsDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.Payments;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/*******************************************************
 * Реализация интерфейса для доступа к таблице PAYMENTS
 */
@Repository("paymentsDao")
public class PaymentsDaoImpl extends GenericDao<Payments> implements PaymentsDao {
    public PaymentsDaoImpl() {
        super(Payments.class);
    }

    @Override
    public Payments getByUip(String uip) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        // Only active payments are searched, so inactive rows with the same paymentId are ignored.
        criteria.add(Restrictions.eq("isActive", true));
        criteria.add(Restrictions.eq("paymentId", uip));
        return (Payments) criteria.uniqueResult();
    }
    
    @Override
    public Payments getUniqueByUipPeriodical(String uip) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        // No active filter here: any periodical row with this paymentId counts, and uniqueResult
        // throws if there are several.
        criteria.add(Restrictions.eq("paymentId", uip));
        criteria.add(Restrictions.eq("isPeriodical", true));
        return (Payments) criteria.uniqueResult();
    }
}
