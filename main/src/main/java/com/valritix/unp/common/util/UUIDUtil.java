package com.valritix.unp.common.util;

import java.util.UUID;

/**
 * Генерация уникальных идентификаторов для атрибутов типа xs:ID.
 */
public final class UUIDUtil {

    private UUIDUtil() {
    }

    /**
     * Префикс делает идентификатор допустимым значением xs:ID (он не может начинаться с цифры).
     */
    public static String generateXmlID(String prefix) {
        return prefix + UUID.randomUUID().toString();
    }
}
