/*
 * Implements the package entity lookup on top of the generic Hibernate DAO, matching rows on both
 * the owning package's id and the entity identifier.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.PackageEntitiesDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.PackageEntities;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/*************************************************
 * Реализация интерфейса для доступа к таблице PACKAGE_ENTITIES
 */
@Repository("packageEntitiesDao")
public class PackageEntitiesDaoImpl extends GenericDao<PackageEntities> implements PackageEntitiesDao {
    public PackageEntitiesDaoImpl() {
        super(PackageEntities.class);
    }

    @Override
    public PackageEntities getByPackageAndEntityId(String packageId, String entityId) {
        Criteria criteria = getCurrentSession().createCriteria(clazz);
        // The dotted path filters on the id of the associated packages entity; the pair must
        // identify at most one row, as uniqueResult throws otherwise.
        criteria.add(Restrictions.eq("packages.id", packageId));
        criteria.add(Restrictions.eq("entityId", entityId));
        return (PackageEntities) criteria.uniqueResult();
    }
}
