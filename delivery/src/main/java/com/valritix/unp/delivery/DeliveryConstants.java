package com.valritix.unp.delivery;

/**
 * Набор констант статусов работы обмена между УНП и Мостом
 */

public class DeliveryConstants {

    /**
     * Доставка произведена успешно
     */
    public static final int SUCCESS = 1;
    /**
     * Доставка не удалась
     */
    public static final int FALSE = 2;
    /**
     * Процесс выполнения
     */
    public static final int PROCESS = 0;
    /**
     * Загружен пакет
     */
    public static final int TAKE_PACKAGE = 4;
    /**
     * Блок не добавлен
     */
    public static final int ADD_MESSAGE = 3;
    /**
     * Пакет не обработан или обработан с ошибкой
     */
    public static final int FALSE_PACKAGE = 5;
    /**
     * Пакет обработан УНП
     */
    public static final int STATUS_PACKAGE = 6;
    /**
     * Статус блока
     */
    public static final int STATUS_BLOCK = 100;

    /**
     * Chooses the executor in BridgeDeliveryProcessor.process: PACKAGE_STATUS goes to
     * rnipPackageStatusExec, and every other value goes to rnipImportPackageExec.
     */
    public enum Type {
        PACKAGE_STATUS,
        IMPORT_OBJECT;
    }
}
