package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.Charges;

import java.util.List;

/*******************************************
 * Интерфейс для доступа к таблице CHARGES
 */
public interface ChargesDao extends CommonCRUDDao<Charges> {
    
    /**
     * Запрос активного начисления по идентификатору счёта
     * 
     * @param billId идентификатор счёта
     * @return начисление услуг
     */
    Charges getByBillId(String billId);

    /**
     * Запрос активного начисления услуг по идентификатору его счёта и
     * признаку дублирования.
     * 
     * @param billId
     *            идентификатор счёта
     * @param isDuplication
     *            признак дублирования
     * 
     * @return активное начисление услуг с заданным признаком дублирования
     */
    Charges getByBillIdAndDuplication(String billId, boolean isDuplication);

    /**
     * Запрос активных просроченных начислений, подлежащих автоматическому
     * аннулированию
     * 
     * @param chargeCountBlock
     *            для пакетной выборки, задаётся квота
     * @param chargeCancelRepeatCount
     *            максимальное число попыток аннулирования
     * @param chargeCancelRepeatDelay
     *            задержка в секундах с момента последней попытки
     *            аннулирования
     * 
     * @return начисления, нуждающиеся в аннулировании
     */
    List<Charges> getNotValid(int chargeCountBlock, int chargeCancelRepeatCount, int chargeCancelRepeatDelay);
}
