package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.Payments;

/*********************************************
 * Интерфейс для доступа к таблице PAYMENTS
 */
public interface PaymentsDao extends CommonCRUDDao<Payments> {
    
    /**
     * Запрос активного платежа по идентификатору платежа
     * 
     * @param uip
     *            идентификатор платежа
     * @return платеж
     */
    Payments getByUip(String uip);

    /**
     * Запрос уникального периодического платежа по идентификатору платежа
     * 
     * @param uip
     *            идентификатор платежа
     * @return платеж
     */
    Payments getUniqueByUipPeriodical(String uip);
}
