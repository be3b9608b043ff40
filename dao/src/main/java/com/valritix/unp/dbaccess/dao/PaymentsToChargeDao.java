package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.PaymentsToCharge;

/*******************************************
 * Интерфейс для доступа к таблице PAYMENTS_TO_CHARGES
 */
public interface PaymentsToChargeDao extends CommonCRUDDao<PaymentsToCharge> {
    
    /**
     * Запрос последней по дате создания периодической привязки платежа к
     * начислению для заданного начисления и платежа
     * 
     * @param uin
     *            идентификатор начисления
     * @param uip
     *            идентификатор платежа; если не задан, ищется привязка без
     *            платежа
     * 
     * @return привязка платежа к начислению
     */
    PaymentsToCharge getLastByUinAndUip(String uin, String uip);
}
