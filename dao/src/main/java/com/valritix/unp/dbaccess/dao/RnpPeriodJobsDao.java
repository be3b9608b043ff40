package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.RnpPeriodJobs;

/*******************************************
 * Интерфейс для доступа к таблице RNP_PERIOD_JOBS
 */
public interface RnpPeriodJobsDao extends CommonCRUDDao<RnpPeriodJobs> {
}
