/*
 * Looks up the active service by code in two ways on top of the generic Hibernate DAO. The first
 * uses uniqueResult, which throws when several active services share a code. The silent variant
 * loads the whole list and returns null unless exactly one row matches.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.ServicesDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.Services;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/****************************************************
 * Реализация интерфейса для доступа к таблице SERVICES
 */
@Repository("servicesDao")
public class ServicesDaoImpl extends GenericDao<Services> implements ServicesDao {
    public ServicesDaoImpl() {
        super(Services.class);
    }

    @Override
    public Services getActiveByCode(String srvCode) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("isActive", true));
        criteria.add(Restrictions.eq("code", srvCode));
        // No match yields null; two or more active rows with this code raise an exception.
        return (Services) criteria.uniqueResult();
    }

    @Override
    public Services getActiveByCodeSilent(String srvCode) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("isActive", true));
        criteria.add(Restrictions.eq("code", srvCode));
        
        final List<Services> services = criteria.list();
        // Two matching rows give null rather than either of them, so callers cannot tell no match
        // from several.
        return (CollectionUtils.isEmpty(services) || services.size() != 1) ? null : services.get(0);
    }
}
