/*
 * Implements provider lookups on top of the generic Hibernate DAO. Each query builds a Criteria
 * for the entity class passed to the base constructor, on the session returned by
 * getCurrentSession, so it runs inside whatever session is bound at call time.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.BsProviders;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/*************************************************
 * Реализация интерфейса для доступа к таблице BS_PROVIDERS
 */
@Repository("bsProvidersDao")
public class BsProvidersDaoImpl extends GenericDao<BsProviders> implements BsProvidersDao {
    public BsProvidersDaoImpl() {
        super(BsProviders.class);
    }

    @Override
    public BsProviders getByEbppId(String ebppId) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("ebppId", ebppId));
        // uniqueResult returns null when nothing matches and throws when several rows share the
        // ebppId.
        return (BsProviders) criteria.uniqueResult();
    }

    @Override
    public BsProviders getByInnAndKpp(String inn, String kpp) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("inn", inn));
        criteria.add(Restrictions.eq("kpp", kpp));
        // Both inn and kpp must match; several providers with the same pair make uniqueResult
        // throw.
        return (BsProviders) criteria.uniqueResult();
    }
}
