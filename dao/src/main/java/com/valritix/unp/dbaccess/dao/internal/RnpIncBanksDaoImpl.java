/*
 * Binds the generic Hibernate CRUD code to RnpIncBanks and registers it as the Spring bean
 * rnpIncBanksDao. Passing RnpIncBanks.class to the super constructor is what lets GenericDao build
 * its get and criteria queries.
 */
package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.RnpIncBanksDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.RnpIncBanks;

import org.springframework.stereotype.Repository;

/***************************************************
 * Реализация интерфейса для доступа к таблице RNP_INC_BANKS
 */
@Repository("rnpIncBanksDao")
public class RnpIncBanksDaoImpl extends GenericDao<RnpIncBanks> implements RnpIncBanksDao {
    public RnpIncBanksDaoImpl() {
        super(RnpIncBanks.class);
    }
}
