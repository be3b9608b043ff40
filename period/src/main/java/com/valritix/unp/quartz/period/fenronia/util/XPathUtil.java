package com.valritix.unp.quartz.period.fenronia.util;

/**
 *
 * Утилитный класс <tt>XPathUtil</tt>.
 * <p>Содержит константы используемые при работе с XPath выражениями
 *
 */
public class XPathUtil {

    /** XPATH, позволяющее получить дочерние элементы по имени и пространству имен */
    public static final String XPATH_EXPR_GET_CHILDREN_ELEMENT_BY_NAME_AND_NAMESPACE ="current()/*[local-name()='%s' and namespace-uri()='%s']";

    /** XPATH, позволяющее получить любой элемент внутри текущего по имени и пространству имен  */
    public static final String XPATH_EXPR_GET_ANYWHERE_ELEMENT_BY_NAME_AND_NAMESPACE = "current()//*[local-name()='%s' and namespace-uri()='%s']";
    
}
