package com.valritix.unp.dbaccess.dao;

import com.valritix.unp.dbaccess.dao.common.CommonCRUDDao;
import com.valritix.unp.dbaccess.model.Incomes;
import com.valritix.unp.dbaccess.model.dto.IncomeResultDTO;

import java.util.Date;
import java.util.List;

/****************************************
 * Интерфейс для доступа к таблице INCOMES
 */
public interface IncomesDao extends CommonCRUDDao<Incomes> {

    /**
     * Запрос активного документа о поступлениях по его номеру
     *
     * @param incomeId номер сводного документа
     * @return активный документ или null
     */
    Incomes findActive(String incomeId);

    /**
     * Страница активных документов о поступлениях, строки которых ссылаются на один из
     * идентификаторов начислений или плательщиков (пустой список не ограничивает выборку)
     *
     * @param bsProviderGuid участник-получатель или null
     * @param uins идентификаторы начислений
     * @param payerIdentifiers идентификаторы плательщиков
     * @param dateFrom начало периода по дате документа или null
     * @param dateTo конец периода по дате документа или null
     * @param pageNumber номер страницы, с 1
     * @param pageSize размер страницы
     * @return страница документов и признак наличия следующих
     */
    IncomeResultDTO findByUinOrPayerIdentWithPaging(String bsProviderGuid, List<String> uins, List<String> payerIdentifiers,
            Date dateFrom, Date dateTo, int pageNumber, int pageSize);
}
