package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.Packages;

/*************************************
 * Интерфейс для доступа к таблице PACKAGES
 */
public interface PackagesDao extends CommonCRUDDao<Packages> {
    
}
