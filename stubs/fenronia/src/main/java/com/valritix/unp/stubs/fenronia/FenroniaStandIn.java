/*
 * Stand-in for the outside FENRONIA service (SmevFENRONIAService), written from the project's callers.
 */
package com.valritix.unp.stubs.fenronia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FENRONIA service stand-in: answers FENRONIATransferMsg exports from the XML documents of a folder
 * (charges/, payments/, quittances/, one document a file), package imports and package status with tickets built
 * from the request, and what it cannot serve with an error ticket of its own.
 * <p>
 * Start: {@code mvn -q -f stubs/fenronia/pom.xml compile exec:java}; settings in fenronia-stub.properties, each
 * overridden by the system property of that name (e.g. {@code -Dfenronia.folder=/path}).
 */
@WebServiceProvider(serviceName = "SmevFENRONIAService", portName = "SmevFENRONIAServiceSOAP",
        targetNamespace = FenroniaStandIn.TNS)
@ServiceMode(Service.Mode.MESSAGE)
public class FenroniaStandIn implements Provider<SOAPMessage> {

    static final String TNS = "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/";
    static final String SMEV = "http://smev.gosuslugi.ru/rev120315";
    static final String MSG = "http://roskazna.ru/fenronia/xsd/116/Message";
    static final String MD = "http://roskazna.ru/fenronia/xsd/116/MessageData";
    static final String TIC = "http://roskazna.ru/fenronia/xsd/116/Ticket";
    static final String ERR = "http://roskazna.ru/fenronia/xsd/116/ErrInfo";
    static final String PCR = "http://roskazna.ru/fenronia/xsd/116/PGU_ChargesResponse";
    static final String EPR = "http://roskazna.ru/fenronia/xsd/116/ExportPaymentsResponse";
    static final String EQR = "http://roskazna.ru/fenronia/xsd/116/ExportQuittanceResponse";

    /** Code, name and sender identifier of the stand-in in its answers. */
    private static final String SELF = "FENRONIA";

    private static final Set<String> CHARGE_KINDS = new HashSet<>(Arrays.asList("CHARGE", "CHARGENOTFULLMATCHED",
            "CHARGESTATUS", "CHARGE-PRIOR-STATUS", "CHARGE-PRIOR-NOTFULLMATCHED", "TEMP-CHARGING",
            "TEMP-CHARGING-STATUS", "TEMP-CHARGING-NOTFULLMATCHED"));
    private static final Set<String> PAYMENT_KINDS = new HashSet<>(Arrays.asList("PAYMENT", "PAYMENTMODIFIED",
            "PAYMENTUNMATCHED", "PAYMENTCANCELLED"));
    private static final Set<String> QUITTANCE_KINDS = new HashSet<>(Arrays.asList("QUITTANCE", "ALLQUITTANCE"));

    private final File folder;
    private final int defaultPageLength;
    private final DatatypeFactory datatypes;
    /** Package id to the ids of its documents. */
    private final Map<String, List<String>> packages = new ConcurrentHashMap<>();

    public FenroniaStandIn(String folder, int defaultPageLength) throws Exception {
        this.folder = new File(folder);
        this.defaultPageLength = defaultPageLength;
        this.datatypes = DatatypeFactory.newInstance();
    }

    /** Publishes the stand-in at the given address, answering from the documents of the given folder. */
    public static Endpoint start(String address, String folder) throws Exception {
        return Endpoint.publish(address,
                new FenroniaStandIn(folder, Integer.parseInt(setting("fenronia.page.length"))));
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : setting("fenronia.address");
        String folder = args.length > 1 ? args[1] : setting("fenronia.folder");
        start(address, folder);
        System.out.println("FENRONIA service stand-in at " + address + ", documents from " + folder);
        Thread.currentThread().join();
    }

    /** A setting: the system property, else the value in fenronia-stub.properties. */
    static String setting(String key) throws Exception {
        String value = System.getProperty(key);
        if (value == null) {
            Properties settings = new Properties();
            try (InputStream in = FenroniaStandIn.class.getResourceAsStream("/fenronia-stub.properties")) {
                settings.load(in);
            }
            value = settings.getProperty(key);
        }
        return value;
    }

    @Override
    public SOAPMessage invoke(SOAPMessage request) {
        try {
            Element transfer = firstElement(request.getSOAPBody());
            Element header = transfer == null ? null : child(transfer, "Message");
            Element data = transfer == null ? null : child(transfer, "MessageData");
            if (transfer == null || !"FENRONIATransferMsg".equals(transfer.getLocalName()) || header == null
                    || data == null) {
                throw fault("Client", "The body holds no FENRONIATransferMsg with Message and MessageData");
            }
            NodeList requestMessages = data.getElementsByTagNameNS(MSG, "RequestMessage");
            Element requestMessage = (Element) requestMessages.item(0);
            Element operation = requestMessage == null ? null : firstElement(requestMessage);

            Document answer = newDocument();
            Element response = envelope(answer, header, requestMessage == null ? "" : requestMessage.getAttribute("Id"));
            Element content;
            try {
                content = answer(answer, operation);
            } catch (Refusal e) {
                content = requestResult(answer, e.code, e.getMessage(), null);
            } catch (IllegalArgumentException e) { // a number or date that does not parse
                content = requestResult(answer, "1", "Cannot read: " + e.getMessage(), null);
            }
            response.appendChild(content);

            SOAPMessage message = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
            message.getSOAPBody().addDocument(answer);
            message.saveChanges();
            return message;
        } catch (SOAPFaultException e) {
            throw e;
        } catch (Exception e) {
            throw fault("Server", e.toString());
        }
    }

    /** The content of the ResponseMessage for the request element. */
    private Element answer(Document doc, Element operation) throws Exception {
        String name = operation == null ? null : operation.getLocalName();
        if (name == null) {
            throw new Refusal("1", "No request in RequestMessage");
        } else if ("ExportRequest".equals(name)) {
            return export(doc, operation);
        } else if ("ImportRequest".equals(name)) {
            List<String> ids = new ArrayList<>();
            for (Element document : descendants(operation, "Document")) {
                Element entity = firstElement(document);
                String id = entity == null ? "" : entity.getAttribute("Id");
                ids.add(id.isEmpty() ? "N/A" : id);
            }
            if (ids.isEmpty()) {
                throw new Refusal("1", "ImportRequest without documents");
            }
            String packageId = "PKG_" + UUID.randomUUID();
            packages.put(packageId, ids);
            return requestResult(doc, "0", "Package of " + ids.size() + " document(s) accepted", packageId);
        } else if ("PackageStatusRequest".equals(name)) {
            String packageId = text(operation, "PackageID");
            List<String> ids = packageId == null ? null : packages.get(packageId);
            if (ids == null) {
                throw new Refusal("3", "Unknown package '" + packageId + "'");
            }
            Element ticket = doc.createElementNS(MD, "md:Ticket");
            Element result = add(ticket, TIC, "tic:PackageProcessResult", null);
            for (String id : ids) {
                Element entity = add(result, TIC, "tic:EntityProcessResult", null);
                entity.setAttribute("entityId", id);
                add(entity, ERR, "err:ResultCode", "0");
                add(entity, ERR, "err:ResultDescription", "Accepted");
            }
            return ticket;
        } else if ("DoAcknowledgmentRequest".equals(name) || "ImportCertificateRequest".equals(name)
                || "ChargeCreationRequest".equals(name)) {
            String billId = text(operation, "SupplierBillID");
            return requestResult(doc, "0", name + (billId == null ? "" : " of " + billId) + " accepted", billId);
        }
        throw new Refusal("2", name + " is not served here");
    }

    /** One page of the documents an ExportRequest asks for. */
    private Element export(Document doc, Element request) throws Exception {
        String kind = request.getAttribute("kind");
        Element filter = child(request, "Filter");
        Element conditions = filter == null ? null : child(filter, "Conditions");
        if (conditions == null) {
            throw new Refusal("1", "ExportRequest without Filter/Conditions");
        }
        if (!descendants(conditions, "ServiceCode").isEmpty() || !descendants(conditions, "PayerIdentification").isEmpty()) {
            throw new Refusal("2", "Filters by service code or payer identification are not served here");
        }
        List<Doc> docs;
        if (CHARGE_KINDS.contains(kind)) {
            docs = load("charges");
        } else if (PAYMENT_KINDS.contains(kind)) {
            docs = load("payments");
            List<Doc> ofKind = new ArrayList<>();
            for (Doc payment : docs) {
                if (!"PAYMENTMODIFIED".equals(kind) || !"1".equals(payment.meaning)) {
                    ofKind.add(payment);
                }
            }
            docs = ofKind;
        } else if (QUITTANCE_KINDS.contains(kind)) {
            docs = load("quittances");
            Map<String, Doc> payments = new HashMap<>();
            for (Doc payment : load("payments")) {
                payments.put(payment.uip, payment);
            }
            Map<String, Doc> charges = new HashMap<>();
            for (Doc charge : load("charges")) {
                charges.put(charge.billId, charge);
            }
            for (Doc quittance : docs) {
                quittance.fillFrom(payments.get(quittance.uip));
                quittance.fillFrom(charges.get(quittance.billId));
            }
        } else {
            throw new Refusal("2", "Kind '" + kind + "' is not served here");
        }

        List<String> billIds = texts(child(conditions, "ChargesIdentifiers"), "SupplierBillID");
        List<String> payers = texts(child(conditions, "Payers"), "PayerIdentifier");
        Element timeslot = child(conditions, "Timeslot");
        Element restrictions = child(filter, "AdditionRestrictions");
        List<String> kbks = texts(restrictions == null ? null : child(restrictions, "KBKClassifier"), "KBK");
        Element subordinates = restrictions == null ? null : child(restrictions, "SubordinateIdList");
        List<Doc> found = new ArrayList<>();
        for (Doc d : docs) {
            if ((billIds.isEmpty() || billIds.contains(d.billId))
                    && (payers.isEmpty() || payers.contains(d.payer))
                    && (timeslot == null || d.date != null && millis(timeslot.getAttribute("startDate")) <= d.date
                        && d.date <= millis(timeslot.getAttribute("endDate")))
                    && (kbks.isEmpty() || kbks.contains(d.kbk))
                    && (subordinates == null || payeeListed(subordinates, d))) {
                found.add(d);
            }
        }

        Element paging = child(request, "Paging");
        int number = paging == null ? 1 : Integer.parseInt(paging.getAttribute("pageNumber"));
        int length = paging == null ? defaultPageLength : Integer.parseInt(paging.getAttribute("pageLength"));
        if (number < 1 || length < 1) {
            throw new Refusal("1", "Paging needs pageNumber and pageLength of at least 1");
        }
        int from = (int) Math.min(found.size(), (number - 1L) * length);
        int to = (int) Math.min(found.size(), (long) from + length);
        String hasMore = String.valueOf(to < found.size());
        List<Doc> page = found.subList(from, to);

        Element answer;
        if (CHARGE_KINDS.contains(kind)) {
            answer = doc.createElementNS(MD, "md:ExportChargesResponse");
            Element charges = add(answer, PCR, "pcr:Charges", null);
            charges.setAttribute("hasMore", hasMore);
            for (Doc d : page) {
                add(add(charges, PCR, "pcr:ChargeInfo", null), PCR, "pcr:ChargeData", base64(d.bytes));
            }
        } else if (PAYMENT_KINDS.contains(kind)) {
            answer = doc.createElementNS(MD, "md:ExportPaymentsResponse");
            Element payments = add(answer, EPR, "epr:Payments", null);
            payments.setAttribute("hasMore", hasMore);
            for (Doc d : page) {
                Element info = add(payments, EPR, "epr:PaymentInfo", null);
                add(info, EPR, "epr:PaymentData", base64(d.bytes));
                if (d.meaning != null) {
                    add(add(info, EPR, "epr:PaymentStatus", null), EPR, "epr:Name", d.meaning);
                }
            }
        } else {
            answer = doc.createElementNS(MD, "md:ExportQuittanceResponse");
            Element quittances = add(answer, EQR, "eqr:Quittances", null);
            quittances.setAttribute("hasMore", hasMore);
            for (Doc d : page) {
                quittances.appendChild(doc.importNode(d.root, true));
            }
        }
        return answer;
    }

    /** Whether a TaxpayerIdentification of the list names the document's payee (inn, and kpp when given). */
    private static boolean payeeListed(Element subordinates, Doc d) {
        for (Element taxpayer : descendants(subordinates, "TaxpayerIdentification")) {
            String kpp = taxpayer.getAttribute("kpp");
            if (taxpayer.getAttribute("inn").equals(d.inn) && (kpp.isEmpty() || kpp.equals(d.kpp))) {
                return true;
            }
        }
        return false;
    }

    /** The documents of a subfolder, in the order of their file names. */
    private List<Doc> load(String subfolder) throws Exception {
        List<Doc> docs = new ArrayList<>();
        File[] files = new File(folder, subfolder).listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                Doc d = new Doc(Files.readAllBytes(file.toPath()));
                d.date = date(d.root, "BillDate", "PaymentDate", "CreationDate");
                docs.add(d);
            }
        }
        return docs;
    }

    /** A document of the folder with the values the filters read. */
    private static final class Doc {
        final byte[] bytes;
        final Element root;
        final String billId;
        final String uip;
        final String meaning;
        String kbk;
        String inn;
        String kpp;
        String payer;
        Long date;

        Doc(byte[] bytes) throws Exception {
            this.bytes = bytes;
            this.root = parse(bytes).getDocumentElement();
            billId = text(root, "SupplierBillID");
            uip = text(root, "PaymentIdentificationData", "SystemIdentifier");
            meaning = text(root, "ChangeStatus", "Meaning");
            kbk = text(root, "KBK");
            inn = text(root, "Payee", "PayeeINN");
            kpp = text(root, "Payee", "PayeeKPP");
            payer = text(root, "PayerIdentifier");
        }

        /** Takes the values this document lacks from the other one (if any). */
        void fillFrom(Doc other) {
            if (other != null) {
                kbk = kbk != null ? kbk : other.kbk;
                inn = inn != null ? inn : other.inn;
                kpp = kpp != null ? kpp : other.kpp;
                payer = payer != null ? payer : other.payer;
            }
        }
    }

    /** The first of the named child dates, in milliseconds, or null. */
    private Long date(Element root, String... names) {
        for (String name : names) {
            String value = text(root, name);
            if (value != null) {
                return millis(value);
            }
        }
        return null;
    }

    private long millis(String xmlDate) {
        return datatypes.newXMLGregorianCalendar(xmlDate.trim()).toGregorianCalendar().getTimeInMillis();
    }

    /** The FENRONIATransferMsg of an answer to the given request header, up to its (empty) ResponseMessage. */
    private Element envelope(Document doc, Element requestHeader, String rqId) {
        Element transfer = doc.createElementNS(TNS, "unifo:FENRONIATransferMsg");
        doc.appendChild(transfer);
        String[][] prefixes = {{"unifo", TNS}, {"smev", SMEV}, {"msg", MSG}, {"md", MD}, {"tic", TIC}, {"err", ERR},
                {"pcr", PCR}, {"epr", EPR}, {"eqr", EQR}};
        for (String[] prefix : prefixes) {
            transfer.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix[0], prefix[1]);
        }
        Element message = add(transfer, SMEV, "smev:Message", null);
        Element sender = add(message, SMEV, "smev:Sender", null);
        add(sender, SMEV, "smev:Code", SELF);
        add(sender, SMEV, "smev:Name", SELF);
        Element recipient = add(message, SMEV, "smev:Recipient", null);
        add(recipient, SMEV, "smev:Code", text(requestHeader, "Sender", "Code"));
        add(recipient, SMEV, "smev:Name", text(requestHeader, "Sender", "Name"));
        add(message, SMEV, "smev:ServiceName", text(requestHeader, "ServiceName"));
        add(message, SMEV, "smev:TypeCode", text(requestHeader, "TypeCode"));
        add(message, SMEV, "smev:Status", "RESULT");
        add(message, SMEV, "smev:Date", now());
        add(message, SMEV, "smev:ExchangeType", text(requestHeader, "ExchangeType"));
        Element appData = add(add(transfer, SMEV, "smev:MessageData", null), SMEV, "smev:AppData", null);
        Element response = add(appData, MSG, "msg:ResponseMessage", null);
        response.setAttribute("Id", "F_" + UUID.randomUUID());
        response.setAttribute("RqId", rqId);
        response.setAttribute("timestamp", now());
        response.setAttribute("senderIdentifier", SELF);
        return response;
    }

    /** A Ticket with a RequestProcessResult. */
    private static Element requestResult(Document doc, String code, String description, String data) {
        Element ticket = doc.createElementNS(MD, "md:Ticket");
        Element result = add(ticket, TIC, "tic:RequestProcessResult", null);
        add(result, ERR, "err:ResultCode", code);
        add(result, ERR, "err:ResultDescription", description);
        if (data != null) {
            add(result, ERR, "err:ResultData", data);
        }
        return ticket;
    }

    private String now() {
        return datatypes.newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static SOAPFaultException fault(String code, String text) {
        try {
            return new SOAPFaultException(SOAPFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL)
                    .createFault(text, new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, code)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element add(Element parent, String ns, String qualifiedName, String text) {
        Element element = parent.getOwnerDocument().createElementNS(ns, qualifiedName);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /** Trimmed text of the element at the path of child local names, or null. */
    private static String text(Element parent, String... path) {
        Element element = parent;
        for (int i = 0; i < path.length && element != null; i++) {
            element = child(element, path[i]);
        }
        return element == null ? null : element.getTextContent().trim();
    }

    /** Texts of the children of that local name (none for a null parent). */
    private static List<String> texts(Element parent, String localName) {
        List<String> texts = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
                texts.add(node.getTextContent().trim());
            }
        }
        return texts;
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Element> descendants(Element parent, String localName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** A request the stand-in answers with an error ticket of its own. */
    private static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String text) {
            super(text);
            this.code = code;
        }
    }
}
