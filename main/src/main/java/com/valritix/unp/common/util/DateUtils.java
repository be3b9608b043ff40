/*
 * Converts dates both ways between java.util.Date and XMLGregorianCalendar, with one
 * DatatypeFactory built when the class loads and shared by every call.
 */
package com.valritix.unp.common.util;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Преобразования дат между java.util.Date и XMLGregorianCalendar; null остаётся null.
 */
public final class DateUtils {

    private static final DatatypeFactory DATATYPE_FACTORY;

    static {
        try {
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            // A factory failure aborts class initialisation, so every later use of this class
            // fails too.
            throw new IllegalStateException(e);
        }
    }

    private DateUtils() {
    }

    public static XMLGregorianCalendar toXMLCalendar(Date date) {
        if (date == null) {
            return null;
        }
        // The new calendar takes the JVM's default time zone, so the XML value carries that
        // offset.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return DATATYPE_FACTORY.newXMLGregorianCalendar(calendar);
    }

    public static Date toDate(XMLGregorianCalendar calendar) {
        return calendar == null ? null : calendar.toGregorianCalendar().getTime();
    }
}
