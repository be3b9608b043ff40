/*
 * Finds the most recent periodical link between a charge and a payment, matching through the guid
 * of each associated entity. With no payment guid, it looks for the charge's link that has no
 * payment at all.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.PaymentsToChargeDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.PaymentsToCharge;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/*******************************************************************
 * Реализация интерфейса для доступа к таблице PAYMENTS_TO_CHARGES
 */
@Repository("paymentsToChargeDao")
public class PaymentsToChargeDaoImpl extends GenericDao<PaymentsToCharge> implements PaymentsToChargeDao {
    public PaymentsToChargeDaoImpl() {
        super(PaymentsToCharge.class);
    }

    @Override
    public PaymentsToCharge getLastByUinAndUip(String chargeGuid, String paymentGuid) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        // The parameters are guids of the linked charge and payment, matched through the
        // associations rather than through local columns.
        criteria.add(Restrictions.eq("charges.guid", chargeGuid));
        criteria.add(Restrictions.eq("isPeriodical", true));

        // Без идентификатора платежа ищется привязка, не связанная с платежом
        if (StringUtils.isNotBlank(paymentGuid)) {
            criteria.add(Restrictions.eq("payments.guid", paymentGuid));
        } else {
            // A whitespace-only guid lands here too, not only null, so it finds links without a
            // payment.
            criteria.add(Restrictions.isNull("payments"));
        }

        criteria.addOrder(Order.desc("creationDate"));
        // Newest first and limited to one row, so several matching links never cause an error.
        criteria.setMaxResults(1);
        List<PaymentsToCharge> list = criteria.list();
        // With no matching link the method returns null.
        if (!CollectionUtils.isEmpty(list)) {
            return list.get(0);
        }
        return null;
    }
}
