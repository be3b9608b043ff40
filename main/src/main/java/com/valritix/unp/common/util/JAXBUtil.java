package com.valritix.unp.common.util;

import java.io.ByteArrayInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

/**
 * Преобразования между JAXB-объектами, строками и DOM.
 */
@Component
public class JAXBUtil {

    /**
     * Пакеты сообщений СМЭВ и ФЕНРОНИИ: их фабрики знают все типы, которые могут лежать в AppData.
     */
    private static final String MESSAGE_PACKAGES = "ru.roskazna.fenronia._02000000.smevgisgmpservice"
            + ":ru.gosuslugi.smev.rev120315:ru.roskazna.fenronia.xsd._116.message:ru.roskazna.fenronia.xsd._116.messagedata";

    /**
     * Разбирает XML в объект объявленного класса; имя корневого элемента не проверяется.
     */
    @SuppressWarnings("unchecked")
    public <T> T stringToJaxbObject(String xml, Class clazz) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return (T) JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(doc.getDocumentElement(), clazz).getValue();
    }

    /**
     * Маршалит элемент сообщения в новый DOM-документ.
     */
    public static Document jaxbObjectToDom(JAXBElement<?> element) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document document = dbf.newDocumentBuilder().newDocument();
        JAXBContext.newInstance(MESSAGE_PACKAGES).createMarshaller().marshal(element, document);
        return document;
    }
}
