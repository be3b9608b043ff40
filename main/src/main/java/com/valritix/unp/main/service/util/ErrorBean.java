/*
 * Defines a fixed catalogue of error outcomes, each constant binding an internal code, an external
 * code and a Russian message text. The constructor stores the three strings and three getters
 * return them. There is no lookup or formatting logic, so callers reach a constant by its Java
 * name and read whichever field they need. Many constants share one external code and text,
 * folding several internal causes into a single outward result.
 */
package com.valritix.unp.main.service.util;

/**
 * Constant names do not always match their inner code, and inner codes are not unique: RBAC21 and
 * UNIFO21 both carry "21". A search by inner code can therefore match more than one constant, and
 * a scan over values() that stops at the first match returns RBAC21.
 */
public enum ErrorBean {

     /**
      * These nine constants all map to external code "21" with the same unregistered-participant
      * message, so the caller sees one result whatever the inner source.
      */
     EBPP0013("EBPP0013", "21", "Запрос от незарегистрированного участника"),
     EBPP1006("EBPP1006", "21", "Запрос от незарегистрированного участника"),
     EBPP4007("EBPP4007", "21", "Запрос от незарегистрированного участника"),
     INVALID_SENDER("INVALID_SENDER", "21", "Запрос от незарегистрированного участника"),
     EBPP5003("EBPP5003", "21", "Запрос от незарегистрированного участника"),
     EBPP4013("EBPP4013", "21", "Запрос от незарегистрированного участника"),
     UNP21("UNP21", "21", "Запрос от незарегистрированного участника"),
     RBAC21("21", "21", "Запрос от незарегистрированного участника"),
     UNIFO21("21", "21", "Запрос от незарегистрированного участника"),

     EBPP4001("EBPP4001", "7", "Не найден исходный документ (для уточнения или аннулирования)"),
     EBPP4010("EBPP4010", "7", "Не найден исходный документ (для уточнения или аннулирования)"),

     EBPP4002("EBPP4002", "5", "Импортируемые данные уже присутствуют в системе"),
     EBPP4005("EBPP4005", "5", "Импортируемые данные уже присутствуют в системе"),
     
     EBPP4003("EBPP4003", "8", "Нет прав на импорт/уточнение/аннулирование сущности данного типа"),
     EBPP4004("EBPP4004", "26", "Ошибка в наборе параметров (КБК, ИНН, КПП)"),
     
     /**
      * Five constants collapse to external code "1" with the same internal-error text and differ
      * only in inner code. SYSTEM_EXCEPTION and EBPP_4 use the negative inner codes "-1" and "-4".
      */
     SYSTEM_EXCEPTION("-1", "1", "Внутренняя ошибка приложения"),
     /**
      * TX_TIMEOUT_EXCEPTION is the only constant with external code "2".
      */
     TX_TIMEOUT_EXCEPTION("2", "2", "Превышено время ожидания выполнения запроса. Обратитесь позднее."),
     EBPP_4("-4", "1", "Внутренняя ошибка приложения"),
     EBPP1005("EBPP1005", "1", "Внутренняя ошибка приложения"),
     EBPP4000("EBPP4000", "1", "Внутренняя ошибка приложения"),
     EBPP5000("EBPP5000", "1", "Внутренняя ошибка приложения"),

     INVALID_FORMAT("INVALID_FORMAT", "11", "Формат запроса (файла) не соответствует xsd-схеме"),
     INVALID_EP_SP("INVALID_EP_SP", "13", "ЭП под сущностью неверна"),
     INVALID_CHECK_SMEV_SIGN("INVALID_CHECK_SMEV_SIGN", "27", "Ваш запрос не был обработан – ЭП-ОВ некорректна"),
     /**
      * All codes are Strings, so "-11", "0" and "RNP0001" sit in the same field and no numeric
      * ordering applies between them.
      */
     SOAP_ACTION_WRONG("SOAP_ACTION_WRONG", "-11", "Не передан SOAPAction"),

    /**
     * SUCCESS, with external code "0", lives in the same enum as the failures, so one return type
     * can carry both outcomes.
     */
    SUCCESS("SUCCESS", "0", "успешно"),

    /**
     * From here most external codes take an "RNP" prefix, though some use other forms, such as
     * PACKAGE_IN_PROCESS ("50") and the R-named entries.
     */
    IMPORT_BOTH_WRONG("IMPORT_BOTH_WRONG", "RNP0001", "Смешивать в одном пакете документы разного типа не допускается" ),
    FAULT_SOAP_EXCEPTION("FAULT_SOAP_EXCEPTION", "RNP90004", "Запрос не соответствует протоколу SOAP/1.1"),
    OPERATION_NOT_SUPPORTED("OPERATION_NOT_SUPPORTED", "RNP0002", "Неподдерживаемая операция"),
    SERVICE_REJECTED("SERVICE_REJECTED", "RNP0003", "Сервис временно перегружен запросами. Обратитесь позднее."),
    /**
     * Each downstream service (document transfer, bill, payment, acknowledgment, quittances,
     * catalog, FENRONIA) has three constants for connect, socket or network, and inner failures.
     * They all share the "temporarily unavailable" text, so only the external code tells them
     * apart.
     */
    SERVICE_DOC_TRANSFER_CONNECT_EXCEPTION("SERVICE_DOC_TRANSFER_CONNECT_EXCEPTION", "RNP0004", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_DOC_TRANSFER_NETWORK_ERROR("SERVICE_DOC_TRANSFER_NETWORK_ERROR", "RNP0006", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_DOC_TRANSFER_INNER_ERROR("SERVICE_DOC_TRANSFER_INNER_ERROR", "RNP0007", "Сервис временно недоступен. Обратитесь позднее."),
    PACKAGE_ASYNC_NOT_FOUND("PACKAGE_ASYNC_NOT_FOUND", "RNP0008", "Запрашиваемый пакет не найден."),
    /**
     * Unfinished package processing reports the plain external code "50" rather than an RNP code.
     */
    PACKAGE_IN_PROCESS("PACKAGE_IN_PROCESS", "50", "Обработка пакета не завершена"),

    SERVICE_BILL_CONNECT_EXCEPTION("SERVICE_BILL_CONNECT_EXCEPTION", "RNP0009", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_BILL_SOCKET_ERROR("SERVICE_BILL_SOCKET_ERROR", "RNP0010", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_BILL_INNER_ERROR("SERVICE_BILL_INNER_ERROR", "RNP0011", "Сервис временно недоступен. Обратитесь позднее."),

    SERVICE_PAYMENT_CONNECT_EXCEPTION("SERVICE_PAYMENT_CONNECT_EXCEPTION", "RNP0013", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_PAYMENT_SOCKET_ERROR("SERVICE_PAYMENT_SOCKET_ERROR", "RNP0014", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_PAYMENT_INNER_ERROR("SERVICE_PAYMENT_INNER_ERROR", "RNP0015", "Сервис временно недоступен. Обратитесь позднее."),

    SERVICE_ACKNOWLEDGMENT_CONNECT_EXCEPTION("SERVICE_ACKNOWLEDGMENT_CONNECT_EXCEPTION", "RNP0017", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_ACKNOWLEDGMENT_SOCKET_ERROR("SERVICE_ACKNOWLEDGMENT_SOCKET_ERROR", "RNP0018", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_ACKNOWLEDGMENT_INNER_ERROR("SERVICE_ACKNOWLEDGMENT_INNER_ERROR", "RNP0019", "Сервис временно недоступен. Обратитесь позднее."),

    SERVICE_QUITTANCES_CONNECT_EXCEPTION("SERVICE_QUITTANCES_CONNECT_EXCEPTION", "RNP0020", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_QUITTANCES_SOCKET_ERROR("SERVICE_QUITTANCES_SOCKET_ERROR", "RNP0021", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_QUITTANCES_INNER_ERROR("SERVICE_QUITTANCES_INNER_ERROR", "RNP0022", "Сервис временно недоступен. Обратитесь позднее."),

    SERVICE_CATALOG_CONNECT_EXCEPTION("SERVICE_CATALOG_CONNECT_EXCEPTION", "RNP0024", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_CATALOG_SOCKET_ERROR("SERVICE_CATALOG_SOCKET_ERROR", "RNP0025", "Сервис временно недоступен. Обратитесь позднее."),
    SERVICE_CATALOG_INNER_ERROR("SERVICE_CATALOG_INNER_ERROR", "RNP0026", "Сервис временно недоступен. Обратитесь позднее."),

    FENRONIA_SERVICE_CONNECT_EXCEPTION("FENRONIA_SERVICE_CONNECT_EXCEPTION", "RNP0027", "Сервис временно недоступен. Обратитесь позднее."),
    FENRONIA_SERVICE_SOCKET_ERROR("FENRONIA_SERVICE_SOCKET_ERROR", "RNP0028", "Сервис временно недоступен. Обратитесь позднее."),
    FENRONIA_SERVICE_INNER_ERROR("FENRONIA_SERVICE_INNER_ERROR", "RNP0029", "Сервис временно недоступен. Обратитесь позднее."),

    FENRONIA_ASYNC_ERR("FENRONIA_ASYNC_ERR", "RNP0030", "Ошибка при отправке начисления в ГИС ГМП (внутренняя)."),
    FENRONIA_ASYNC_ERR_OUT("FENRONIA_ASYNC_ERR_OUT", "RNP0031", "Ошибка при отправке начисления в ГИС ГМП (внешняя)."),
    ZAGS_SENDER_WRONG("ZAGS_SENDER_WRONG", "RNP0032", "Участник зарегистрирован неправильно (не заполнены ИНН/КПП получателя платежа)."),
    GIS_GMP_SENDER_ID_EMPTY("GIS_GMP_SENDER_ID_EMPTY", "RNP0033", "Не найден идентификатор или роль для отправки запроса в ГИС ГМП."),

    /**
     * Blocked-participant and authority errors each pair a UNP-named constant with an RBAC-named
     * one. UNP24/RBAC23 share "RNP24", UNP25/RBAC14 share "RNP25", and UNP30/RBAC30 share "RNP30".
     * The RBAC inner digits differ from the external digits in two of those three pairs.
     */
    UNP24("UNP24", "RNP24", "Участник заблокирован"),
    RBAC23("23", "RNP24", "Участник заблокирован"),
    
    UNP25("UNP25", "RNP25", "Не определено полномочие, с которым участник обращается"),
    RBAC14("14", "RNP25", "Не определено полномочие, с которым участник обращается"),
    
    UNP30("UNP30", "RNP30", "Участник не имеет полномочий на выполнение данного запроса"),
    RNP000410("RNP000410","RNP000410","Для данного типа запроса количество элементов на странице выдачи не может превышать 100"),
    RNP000500("RNP000500","RNP000500","Ошибка сохранения сущности"),
	/**
	 * RNP000501 and RNP000502 reuse the external codes "5" and "7", and the texts, of the EBPP
	 * duplicate-data and missing-source entries, so callers receive the same results.
	 */
	RNP000501("RNP000501","5","Импортируемые данные уже присутствуют в системе"),
	RNP000502("RNP000502","7","Не найден исходный документ (для уточнения или аннулирования)"),
	RNP000503("RNP000503","RNP000503","В запросе на экспорт зачислений указаны некорректные параметры запроса"),

    RBAC30("30", "RNP30", "Участник не имеет полномочий на выполнение данного запроса"),
    RNP100("100", "100", "Нарушена последовательность выполнения операций с сущностью"),
    RNP101("101", "101", "Нарушена последовательность выполнения операций с сущностью"),

    FENRONIA_XADES_T_REQ("FENRONIA_XADES_T_REQ", "RNP62", "ЭЦП не является XADES-T."),

    /**
     * UNP_38 has inner code "38" but external code "RNP37", so the name, inner code and external
     * code do not follow one numbering.
     */
    UNP_38("38", "RNP37", "Недоступен криптосервис. Проверьте настройки Bridge."),
    UNIFO34("34", "RNP34", "В запросе на экспорт не указаны основные параметры запроса."),

    R49("R49", "RNP000401", "Данные реквизитов Поставщика для услуги неактуальны"),
    /**
     * The text contains a "{0}" placeholder, and getText returns it unfilled, so whoever shows
     * this message must substitute the value itself.
     */
    R21("R21", "RNP000402", "Данные реквизитов поставщика, указанные в начислении {0} не актуальны"),

    EBPP3000("EBPP3000", "RNP000400", "Нет каталога для данного поставщика"),
    EBPP0040("EBPP0040", "RNP000405", "Большая порция данных, необходимо использовать постраничную выдачу"),

	R132("R132", "R132", "Отсутствуют данные для экспорта каталога"),
    R136("R136", "R136", "Некорректный интервал дат"),
    R137("R137", "R137", "Для выгрузки полного каталога услуг временной интервал не должен быть задан в запросе"),

    EBPP0041("EBPP0041", "RNP000404", "Номер страницы может быть только больше нуля"),
    EBPP0042("EBPP0042", "RNP000403", "Большая порция данных, необходимо уменьшить количество сущностей на странице"),

    R134("R134", "R134", "Каталог услуг ранее не загружался"),
    R135("R135", "R135", "Каталог услуг был загружен ранее - загрузите измененный Каталог"),

    /**
     * The semicolon ends the constant list; Java requires the fields and constructor to come after
     * it.
     */
    R23("R23", "R23", "БИК кредитной организации отсутствует в справочнике кредитных организаций");

    /**
     * Code naming the failure inside the application; as RBAC21 and UNIFO21 show, it is not unique
     * across constants.
     */
    private String innerCode;
    /**
     * Code reported outward; many constants share one value, for example "21", "1" or "RNP24".
     */
    private String externalCode;
    /**
     * Message shown with the external code; it may carry a "{0}" placeholder, as in R21.
     */
    private String text;

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances, and
     * this is the only place the fields are assigned.
     */
    ErrorBean(String innerCode, String externalCode, String text) {
        this.innerCode = innerCode;
        this.externalCode = externalCode;
        this.text = text;
    }

    /**
     * Returns the inner code exactly as declared, including bare numbers such as "21" or "-1".
     */
    public String getInnerCode() {
        return innerCode;
    }

    /**
     * Returns the outward code, which may be numeric text or an RNP- or R-prefixed string.
     */
    public String getExternalCode() {
        return externalCode;
    }

    /**
     * Returns the stored message unchanged, with any placeholder left as written.
     */
    public String getText() {
        return text;
    }
}
