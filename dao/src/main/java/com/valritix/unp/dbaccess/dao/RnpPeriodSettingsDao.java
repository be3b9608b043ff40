package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.RnpPeriodSettings;

/*******************************************
 * Интерфейс для доступа к таблице RNP_PERIOD_SETTINGS
 */
public interface RnpPeriodSettingsDao extends CommonCRUDDao<RnpPeriodSettings> {
}
