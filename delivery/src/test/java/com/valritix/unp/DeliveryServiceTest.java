/*
 * Calls the deployed addMessage SOAP operation over plain HTTP and checks what it stores and which
 * faults it raises. addMessage wraps a deliveryData fragment in an envelope and returns the raw
 * response text. Tests then either read the stored row back through the DAO or pull the
 * faultstring out with a regular expression.
 */
package com.valritix.unp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * addMessage over SOAP: a new delivery is stored for the import job; a missing body, message or recipient is a fault.
 */
public class DeliveryServiceTest extends DeliveryServiceTestSupport {

    private static String addMessage(String deliveryData) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        connection.getOutputStream().write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><d:addMessage xmlns:d=\"http://deliveryservice.ebpp.valritix.com/\">" + deliveryData
                + "</d:addMessage></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException for status codes of 400 and above, so fault responses
        // are read from the error stream instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    @Test
    public void storesNewDelivery() throws Exception {
        // "<a>é</a>" in Base64
        String answer = addMessage("<deliveryData><encodedMessage>PGE+w6k8L2E+</encodedMessage><recipient>http://x/y</recipient>"
                + "<maxCount>3</maxCount><delay>60</delay><SOAP>true</SOAP><messageType>Package</messageType>"
                + "<parentGuid>PKG-IN</parentGuid><entityId>E1</entityId><entityId>E2</entityId></deliveryData>");
        // The pattern has no DOTALL flag, so it extracts the value only from a response without
        // line breaks.
        assertEquals("ok", answer.replaceAll(".*<return>(.*)</return>.*", "$1"));

        List<MessageDelivery> all = inTransaction(() -> context.getBean(MessageDeliveryDao.class).getAll());
        assertEquals(1, all.size());
        MessageDelivery m = all.get(0);
        // "é" is two bytes in UTF-8, so this check fails if the service decodes the Base64 bytes
        // with a single-byte charset.
        assertEquals("<a>é</a>", m.getMessage());
        assertEquals("http://x/y", m.getRecipient());
        // The request sends no status or sentCount: the service itself sets status 3 and sentCount
        // 0, the values the jobs tests give messages waiting for import.
        assertEquals(Integer.valueOf(3), m.getStatus());
        assertEquals(Long.valueOf(3), m.getMaxCount());
        assertEquals(Long.valueOf(0), m.getSentCount());
        assertEquals(Long.valueOf(60), m.getDelay());
        assertEquals("Package", m.getMessageType());
        assertEquals("PKG-IN", m.getInnerPackageId());
        // Type F1162 is not part of deliveryData, so the service assigns it.
        assertEquals("F1162", m.getType());
        assertEquals(m.getId(), m.getGuid());
        assertFalse(m.getIsLocked());
        // Sorting the ids makes the string comparison independent of the set's iteration order.
        TreeSet<String> ids = new TreeSet<String>();
        for (MessageDeliveryEntity e : m.getMessageDeliveryEntities()) {
            ids.add(e.getEntityId());
        }
        assertEquals("[E1, E2]", ids.toString());
    }

    @Test
    public void missingPartsAreFaults() throws Exception {
        // An empty addMessage element, so not even deliveryData is present.
        assertEquals("deliveryData is required", faultString(addMessage("")));
        assertEquals("deliveryData/encodedMessage is required",
                faultString(addMessage("<deliveryData><recipient>http://x/y</recipient></deliveryData>")));
        assertEquals("deliveryData/recipient is required",
                faultString(addMessage("<deliveryData><encodedMessage>YQ==</encodedMessage></deliveryData>")));
    }

    /**
     * If no faultstring is found, the whole answer is returned, so a failing assertion shows the
     * full response.
     */
    private static String faultString(String answer) {
        return answer.replaceAll(".*<faultstring>(.*)</faultstring>.*", "$1");
    }
}
