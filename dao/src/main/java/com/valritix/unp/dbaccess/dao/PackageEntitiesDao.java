/*
 * Declares data access for package entity rows, adding a lookup by package and entity identifier.
 */
package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.PackageEntities;

/*******************************************
 * Интерфейс для доступа к таблице PACKAGE_ENTITIES
 */
public interface PackageEntitiesDao extends CommonCRUDDao<PackageEntities> {
    /**
     * Looks up the single row matching both identifiers; null when none matches.
     */
    PackageEntities getByPackageAndEntityId(String packageId, String entityId);
}
