/*
 * Registers the period settings DAO as a Spring repository; it adds no queries of its own and
 * offers only the CRUD inherited from the generic base for the entity class passed to super.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.RnpPeriodSettingsDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.RnpPeriodSettings;

import org.springframework.stereotype.Repository;

/******************************************************
 * Реализация интерфейса для доступа к таблице RNP_PERIOD_SETTINGS
 */
@Repository("rnpPeriodSettingsDao")
public class RnpPeriodSettingsDaoImpl extends GenericDao<RnpPeriodSettings> implements RnpPeriodSettingsDao {
    public RnpPeriodSettingsDaoImpl() {
        super(RnpPeriodSettings.class);
    }
}
