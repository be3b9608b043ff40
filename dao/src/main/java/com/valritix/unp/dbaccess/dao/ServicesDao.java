package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.Services;

/*******************************************
 * Интерфейс для доступа к таблице SERVICES
 */
public interface ServicesDao extends CommonCRUDDao<Services> {
    /**
     * Запрос активной услуги по её коду
     * 
     * @param srvCode код услуги
     * @return услуга
     */
    Services getActiveByCode(String srvCode);
        
    /**
     * Запрос активной услуги по её коду; если найдена не ровно одна — null
     * 
     * @param srvCode код услуги
     * @return услуга
     */
    Services getActiveByCodeSilent(String srvCode);
}
