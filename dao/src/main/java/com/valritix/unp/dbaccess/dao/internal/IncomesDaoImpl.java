/*
 * Reads active Incomes documents with Hibernate Criteria on the session inherited from GenericDao.
 * findActive fetches one active document by incomeId, while findByUinOrPayerIdentWithPaging
 * narrows by provider, by row-level bill or payer identifiers through an IncomeRows subquery and
 * by a docDate range, then cuts one ordered page.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.IncomesDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.IncomeRows;
import com.valritix.unp.dbaccess.model.Incomes;
import com.valritix.unp.dbaccess.model.dto.IncomeResultDTO;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.stereotype.Repository;

/***************************************************
 * Реализация интерфейса для доступа к таблице INCOMES
 */
@Repository("incomesDao")
public class IncomesDaoImpl extends GenericDao<Incomes> implements IncomesDao {
    /**
     * Only binds GenericDao to Incomes; all access uses the inherited CRUD operations.
     */
    public IncomesDaoImpl() {
        super(Incomes.class);
    }

    @Override
    public Incomes findActive(String incomeId) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("isActive", true));
        criteria.add(Restrictions.eq("incomeId", incomeId));
        // Returns null when nothing matches; Hibernate throws if more than one active document
        // shares the incomeId.
        return (Incomes) criteria.uniqueResult();
    }

    @Override
    @SuppressWarnings("unchecked")
    public IncomeResultDTO findByUinOrPayerIdentWithPaging(String bsProviderGuid, List<String> uins,
            List<String> payerIdentifiers, Date dateFrom, Date dateTo, int pageNumber, int pageSize) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("isActive", true));
        if (bsProviderGuid != null) {
            criteria.add(Restrictions.eq("bsProviders.guid", bsProviderGuid));
        }
        // Both lists must be non-null; when both are empty no row restriction is added.
        if (!uins.isEmpty() || !payerIdentifiers.isEmpty()) {
            // Документ подходит, если хотя бы одна его строка ссылается на начисление или плательщика
            Disjunction rowMatch = Restrictions.disjunction();
            if (!uins.isEmpty()) {
                rowMatch.add(Restrictions.in("supplierBillNum", uins));
            }
            if (!payerIdentifiers.isEmpty()) {
                rowMatch.add(Restrictions.in("payerIdentifier", payerIdentifiers));
            }
            DetachedCriteria rows = DetachedCriteria.forClass(IncomeRows.class)
                    .add(rowMatch).setProjection(Projections.property("incomes.guid"));
            // Matching by subquery instead of a join returns each document once even when several
            // of its rows match.
            criteria.add(Subqueries.propertyIn("guid", rows));
        }
        if (dateFrom != null) {
            criteria.add(Restrictions.ge("docDate", dateFrom));
        }
        if (dateTo != null) {
            criteria.add(Restrictions.le("docDate", dateTo));
        }
        criteria.addOrder(Order.asc("docDate"));
        // guid breaks ties among equal docDate values so the order is stable and consecutive pages
        // neither overlap nor skip documents.
        criteria.addOrder(Order.asc("guid"));
        // One row more than the page tells whether another page follows.
        criteria.setFirstResult((pageNumber - 1) * pageSize);
        criteria.setMaxResults(pageSize + 1);
        List<Incomes> incomes = criteria.list();
        boolean hasMore = incomes.size() > pageSize;
        // If 21 rows arrive for pageSize 20, hasMore is true and only the first 20 are returned,
        // as a subList view of the fetched list.
        return new IncomeResultDTO(hasMore ? incomes.subList(0, pageSize) : incomes, hasMore);
    }
}
