/*
 * Registers the packages DAO as a Spring repository; it has no queries of its own and relies on
 * the inherited CRUD bound to the entity class passed to super.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.PackagesDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.Packages;

import org.springframework.stereotype.Repository;

/******************************************************
 * Реализация интерфейса для доступа к таблице PACKAGES
 */
@Repository("packagesDao")
public class PackagesDaoImpl extends GenericDao<Packages> implements PackagesDao {
    public PackagesDaoImpl() {
        super(Packages.class);
    }
}
