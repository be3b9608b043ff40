package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.BsProviders;

/********************************************
 * Интерфейс для доступа к таблице BS_PROVIDERS
 */

public interface BsProvidersDao extends CommonCRUDDao<BsProviders> {
    
    /**
     * Запрос поставщика по его ebppId
     * 
     * @param ebppId идентификатор поставщика в ЕБПП
     * 
     * @return поставщик услуг
     */
    BsProviders getByEbppId(String ebppId);
    
    /**
     * Запрос поставщика по INN и KPP
     * 
     * @param inn ИНН поставщика услуг
     * @param kpp КПП поставщика услуг
     * 
     * @return поставщик услуг
     */
    BsProviders getByInnAndKpp(String inn, String kpp);
}
