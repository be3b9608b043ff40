/*
 * Queries charges through Hibernate Criteria on the current session. Two lookups return the single
 * active charge for a bill. A third selects a batch of active, expired charges of one type that
 * are due for automatic cancellation. That batch query caps the number of cancellation attempts
 * and spaces retries by a delay measured with the database's own clock.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.Charges;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/****************************************************
 * Реализация интерфейса для доступа к таблице CHARGES
 */
@Repository("chargesDao")
public class ChargesDaoImpl extends GenericDao<Charges> implements ChargesDao {
    public ChargesDaoImpl() {
        super(Charges.class);
    }

    @Override
    public Charges getByBillId(String billId) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        // Only active rows are searched, so inactive rows with the same billId do not count toward
        // uniqueResult.
        criteria.add(Restrictions.eq("isActive", true));
        criteria.add(Restrictions.eq("billId", billId));
        return (Charges) criteria.uniqueResult();
    }

    @Override
    public Charges getByBillIdAndDuplication(String billId, boolean isDuplication) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("isActive", true));
        criteria.add(Restrictions.eq("billId", billId));
        criteria.add(Restrictions.eq("isDuplicate", isDuplication));
        return (Charges) criteria.uniqueResult();
    }

    @Override
    public List<Charges> getNotValid(int chargeCountBlock, int chargeCancelRepeatCount, int chargeCancelRepeatDelay) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("isActive", true));
        // validUntil is compared with the application server's current time, while the retry delay
        // below uses the database's SYSDATE.
        criteria.add(Restrictions.lt("validUntil", new Date()));
        criteria.add(Restrictions.eq("type", "1.16"));
        criteria.add(Restrictions.in("status", new Integer[] {
                Charges.CHARGE_STATUS_NEW, Charges.CHARGE_STATUS_CHANGE, Charges.CHARGE_STATUS_UNCANCEL 
        }));
        // Strictly less: with a limit of 3, a charge already tried 3 times is no longer picked.
        criteria.add(Restrictions.lt("autoCancelCount", chargeCancelRepeatCount));

        Disjunction logicalOr = Restrictions.disjunction();
        logicalOr.add(Restrictions.isNull("autoCancelLastDate"));
        // Date subtraction yields days, and times 86400 gives seconds; with a delay of 600, a
        // charge last tried 601 seconds ago qualifies, and one never tried passes through the
        // isNull branch.
        logicalOr.add(Restrictions.sqlRestriction("(SYSDATE - AUTOCANCEL_LAST_DATE)*24*60*60 > "
                + chargeCancelRepeatDelay));

        criteria.add(logicalOr);
        // chargeCountBlock limits the batch; with no ordering, which eligible rows fall into it is
        // up to the database.
        criteria.setMaxResults(chargeCountBlock);
        return criteria.list();
    }
}
