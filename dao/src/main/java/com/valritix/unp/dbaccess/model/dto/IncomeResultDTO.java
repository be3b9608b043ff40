/*
 * Carries one page returned by IncomesDao.findByUinOrPayerIdentWithPaging: the incomes on that
 * page and whether more follow, held in final fields, with the list kept as passed rather than
 * copied.
 */
package com.valritix.unp.dbaccess.model.dto;

import com.valritix.unp.dbaccess.model.Incomes;

import java.util.List;

/**
 * Страница выгрузки документов о поступлениях и признак наличия следующих страниц.
 */
public class IncomeResultDTO {

    private final List<Incomes> incomes;

    private final boolean hasMore;

    public IncomeResultDTO(List<Incomes> incomes, boolean hasMore) {
        this.incomes = incomes;
        this.hasMore = hasMore;
    }

    public List<Incomes> getIncomes() {
        return incomes;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
