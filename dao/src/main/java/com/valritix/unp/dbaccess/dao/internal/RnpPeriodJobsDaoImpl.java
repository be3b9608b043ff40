/*
 * Registers the period jobs DAO as a Spring repository; it adds no queries and offers only the
 * CRUD inherited from the generic base for the entity class passed to super.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.RnpPeriodJobsDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.RnpPeriodJobs;

import org.springframework.stereotype.Repository;

/******************************************************
 * Реализация интерфейса для доступа к таблице RNP_PERIOD_JOBS
 */
@Repository("rnpPeriodJobsDao")
public class RnpPeriodJobsDaoImpl extends GenericDao<RnpPeriodJobs> implements RnpPeriodJobsDao {
    public RnpPeriodJobsDaoImpl() {
        super(RnpPeriodJobs.class);
    }
}
