package com.valritix.unp.main.service.util;

/**
 * Поиск сообщения об ошибке по внутреннему коду или имени константы.
 */
public final class UnpMessagesUtil {

    private UnpMessagesUtil() {
    }

    /**
     * Первая константа ErrorBean с этим внутренним кодом или именем, или null, если такой нет.
     */
    public static ErrorBean getExternalCodeByInnerCode(String code) {
        for (ErrorBean error : ErrorBean.values()) {
            if (error.getInnerCode().equals(code) || error.name().equals(code)) {
                return error;
            }
        }
        return null;
    }
}
