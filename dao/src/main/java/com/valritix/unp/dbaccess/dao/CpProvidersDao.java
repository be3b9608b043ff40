package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.CpProviders;

/********************************************
 * Интерфейс для доступа к поставщикам CpProviders
 */

public interface CpProvidersDao extends CommonCRUDDao<CpProviders> {
    
    /**
     * Запрос поставщика по его ebppId
     * 
     * @param ebppId идентификатор поставщика в ЕБПП
     * 
     * @return поставщик услуг
     */
    public CpProviders getByEbppId(String ebppId);
}
