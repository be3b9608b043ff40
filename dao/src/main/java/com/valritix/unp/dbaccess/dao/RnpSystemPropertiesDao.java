package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.RnpSystemProperties;

/****************************************************
 * Интерфейс для доступа к таблице RNP_SYSTEM_PROPERTIES
 */
public interface RnpSystemPropertiesDao extends CommonCRUDDao<RnpSystemProperties> {
}
