/*
 * Implements the provider lookup by ebppId on top of the generic Hibernate DAO, building a
 * Criteria on the current session for the entity class given to the base constructor.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.CpProvidersDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.CpProviders;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/*************************************************
 * Реализация интерфейса для доступа к поставщикам CpProviders
 */
@Repository("cpProvidersDao")
public class CpProvidersDaoImpl extends GenericDao<CpProviders> implements CpProvidersDao {
    public CpProvidersDaoImpl() {
        super(CpProviders.class);
    }

    @Override
    public CpProviders getByEbppId(String ebppId) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("ebppId", ebppId));
        // Returns null when no provider has this ebppId and throws if more than one does.
        return (CpProviders) criteria.uniqueResult();
    }
}
