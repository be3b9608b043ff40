package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.Incomes;

/****************************************
 * Интерфейс для доступа к таблице INCOMES
 */
public interface IncomesDao extends CommonCRUDDao<Incomes> {
     
}
