package com.valritix.unp.dbaccess.dao.internal;

import com.valritix.unp.dbaccess.dao.IncomesDao;
import com.valritix.unp.dbaccess.dao.common.GenericDao;
import com.valritix.unp.dbaccess.model.Incomes;

import org.springframework.stereotype.Repository;

/***************************************************
 * Реализация интерфейса для доступа к таблице INCOMES
 */
@Repository("incomesDao")
public class IncomesDaoImpl extends GenericDao<Incomes> implements IncomesDao {
    /**
     * Only binds GenericDao to Incomes; all access uses the inherited CRUD operations.
     */
    public IncomesDaoImpl() {
        super(Incomes.class);
    }
}
