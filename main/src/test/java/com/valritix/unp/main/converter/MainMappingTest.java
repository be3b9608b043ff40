/*
 * Checks the Dozer mapping rules by building small schema objects, mostly by unmarshalling inline
 * XML with JAXB, mapping them with a DozerBeanMapper loaded from dozer/main-mapping.xml and
 * asserting the mapped fields. The directions covered are a data request into the inquiry
 * conditions of both the transfer and catalog clients, a charge and a payment into outgoing
 * transfer data, a stored original document into exported payment info, and a quittance into the
 * exported quittance. The helpers only parse and format; the rules under test all live in the
 * mapping file.
 */
package com.valritix.unp.main.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valritix.ebpp.doc.transfer.client.ChargeTransferData;
import com.valritix.ebpp.doc.transfer.client.InquireConditionType;
import com.valritix.ebpp.doc.transfer.client.InquireMsgRq;
import com.valritix.ebpp.doc.transfer.client.OriginalDocType;
import com.valritix.ebpp.doc.transfer.client.PaymetTransferMsgRqType;
import com.valritix.ebpp.doc.transfer.client.QuittanceType;
import com.valritix.ebpp.doc.transfer.client.SettlementDocIdentificationType;
import com.valritix.ebpp.doc.transfer.client.SimpleParameterType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.dozer.DozerBeanMapper;
import org.dozer.Mapper;
import org.junit.Test;

import ru.roskazna.fenronia.xsd._116.charge.ChargeType;
import ru.roskazna.fenronia.xsd._116.exportpaymentsresponse.ExportPaymentsResponseType;
import ru.roskazna.fenronia.xsd._116.exportquittanceresponse.ExportQuittanceResponseType;
import ru.roskazna.fenronia.xsd._116.paymentinfo.PaymentIdentificationDataType;
import ru.roskazna.fenronia.xsd._116.paymentinfo.PaymentType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;

/**
 * The rules of the mapping file of mainDozerMapper (dozer/main-mapping.xml).
 */
public class MainMappingTest {

    /**
     * The tests expect this payer identifier to surface as an AltPayerIdentifier parameter, while
     * the other identifier used below surfaces as UnifiedPayerIdentifier.
     */
    private static final String ALT_PAYER = "1010000000000000000000001";
    /**
     * Opens a default-namespace declaration; callers append the schema name and a closing quote,
     * so appending Charge and a quote makes the .../116/Charge namespace the default.
     */
    private static final String NS = " xmlns=\"http://roskazna.ru/fenronia/xsd/116/";

    /**
     * JUnit creates a new test instance for each test method, so each test loads the mapping file
     * into its own mapper.
     */
    private final Mapper mapper = new DozerBeanMapper(Collections.singletonList("dozer/main-mapping.xml"));

    /**
     * Unmarshalling with an explicit declared type ignores the root element's name, which is why
     * the snippets can use short roots such as r, c and p; a new JAXBContext is built on every
     * call.
     */
    private static <T> T xml(Class<T> type, String xml) throws Exception {
        return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
    }

    /**
     * Renders each parameter as name=data of its first value, joined by spaces in list order, so
     * assertions also check order; a parameter with no values throws IndexOutOfBoundsException,
     * and an element that isn't a SimpleParameterType throws ClassCastException in the loop.
     */
    private static String parameters(List<SimpleParameterType> parameters) {
        List<String> result = new ArrayList<>();
        for (SimpleParameterType p : parameters) {
            result.add(p.getName() + "=" + p.getValue().get(0).getData());
        }
        return String.join(" ", result);
    }

    /**
     * One filter that sets every condition kind at once: a bill id, payer identification by
     * service parameters plus two payer identifiers, a service code list, a timeslot, a payee
     * restriction, and paging for page 2 of length 10.
     */
    private static final String DATA_REQUEST = "<r kind=\"CHARGE\"" + NS + "PGU_DataRequest\" xmlns:c=\"http://roskazna.ru/fenronia/xsd/116/Common\">"
            + "<Filter><Conditions allDateCatalog=\"true\"><ChargesIdentifiers><SupplierBillID>B1</SupplierBillID></ChargesIdentifiers>"
            + "<Payers><PayerIdentification serviceCode=\"S1\"><c:SimpleParameter name=\"Account\" isId=\"1\"><c:Value>77</c:Value>"
            + "</c:SimpleParameter></PayerIdentification><PayerIdentifier>" + ALT_PAYER + "</PayerIdentifier>"
            + "<PayerIdentifier>200000000000000AB001</PayerIdentifier></Payers>"
            + "<ServicesCodesList><ServiceCode>S1</ServiceCode></ServicesCodesList>"
            + "<Timeslot startDate=\"2024-05-01T00:00:00\" endDate=\"2024-05-02T00:00:00\"/></Conditions>"
            + "<AdditionRestrictions><SubordinateIdList><PayeeID>P00001</PayeeID></SubordinateIdList></AdditionRestrictions></Filter>"
            + "<Paging pageNumber=\"2\" pageLength=\"10\"/></r>";

    @Test
    public void exportRequestBecomesInquiryCondition() throws Exception {
        DataRequest request = xml(DataRequest.class, DATA_REQUEST);
        // Mapped into the transfer client's request, the first of the two targets checked.
        InquireConditionType condition = mapper.map(request, InquireMsgRq.class).getCondition();
        assertEquals("CHARGE", condition.getRecquestedObject());
        assertEquals("B1", condition.getBillIdentification().get(0).getSupplierBillNum());
        // the payer identifiers by their form, then the identification by service parameters
        assertEquals(3, condition.getPayerIdentification().size());
        // The raw List cast hands the mixed parameter list to parameters(); the first two entries
        // come from the PayerIdentifier elements in document order.
        assertEquals("AltPayerIdentifier=" + ALT_PAYER,
                parameters((List) condition.getPayerIdentification().get(0).getSimpleParameterOrComplexParameter()));
        assertEquals("UnifiedPayerIdentifier=200000000000000AB001",
                parameters((List) condition.getPayerIdentification().get(1).getSimpleParameterOrComplexParameter()));
        assertEquals("S1", condition.getPayerIdentification().get(2).getServiceCode());
        assertEquals("Account=77", parameters((List) condition.getPayerIdentification().get(2).getSimpleParameterOrComplexParameter()));
        assertEquals("[S1]", condition.getServiceCode().toString());
        // Only the day of the end timestamp is checked, which shows that endDate comes from the
        // timeslot's endDate rather than its startDate.
        assertEquals(2, condition.getEndDate().getDay());
        assertEquals(Integer.valueOf(2), condition.getPageNumber());
        assertEquals(Integer.valueOf(10), condition.getPageLength());
        assertEquals("P00001", condition.getSupplementaryIdentifiers().getSubordinateIdList().getSubordinateIds().get(0).getPayeeID());

        // The same request mapped to the catalog client's InquireMsgRq, a different class whose
        // condition also carries allDateCatalog.
        com.valritix.ebpp.doc.catalog.client.InquireConditionType catalogCondition =
                mapper.map(request, com.valritix.ebpp.doc.catalog.client.InquireMsgRq.class).getCondition();
        assertTrue(catalogCondition.isAllDateCatalog());
        assertEquals("[S1]", catalogCondition.getServiceCode().toString());
        assertEquals(3, catalogCondition.getPayerIdentification().size());
        assertEquals("P00001", catalogCondition.getSupplementaryIdentifiers().getSubordinateIdList().getSubordinateIds().get(0).getPayeeID());
    }

    @Test
    public void chargeBecomesTransferData() throws Exception {
        // String.format pads the purpose to 300 characters, 299 spaces followed by x, to exercise
        // truncation.
        ChargeType charge = xml(ChargeType.class, "<c" + NS + "Charge\" xmlns:c=\"http://roskazna.ru/fenronia/xsd/116/Common\">"
                + "<SupplierBillID>B1</SupplierBillID><BillDate>2024-05-01T10:00:00</BillDate><TotalAmount>1500</TotalAmount>"
                + "<Purpose>" + String.format("%300s", "x") + "</Purpose><KBK>00000000000000000000</KBK><OKTMO>4570</OKTMO>"
                + "<PayerIdentifier>" + ALT_PAYER + "</PayerIdentifier><AdditionalData><c:Name>Car</c:Name><c:Value>A001</c:Value>"
                + "</AdditionalData><ChangeStatus><c:Meaning>1</c:Meaning></ChangeStatus></c>");
        ChargeTransferData data = mapper.map(charge, ChargeTransferData.class);
        assertEquals("B1", data.getSupplierBillNum());
        assertEquals(1500L, data.getAmount());
        // 300 characters go in and 210 come out, so the mapping is expected to cut the purpose to
        // that length.
        assertEquals(210, data.getPurpose().length());
        // The test expects the KBK and OKTMO given here to be dropped, while the ones in the
        // payment test are copied.
        assertNull(data.getKbk());
        assertNull(data.getOktmo());
        assertEquals(1, data.getStatus().intValue());
        // The payer identifier comes first, then each AdditionalData name and value as a parameter
        // of its own.
        assertEquals("AltPayerIdentifier=" + ALT_PAYER + " Car=A001", parameters(data.getParameter()));
    }

    @Test
    public void paymentBecomesTransferData() throws Exception {
        PaymentType payment = xml(PaymentType.class, "<p" + NS + "PaymentInfo\" xmlns:o=\"http://roskazna.ru/fenronia/xsd/116/Organization\""
                + " xmlns:c=\"http://roskazna.ru/fenronia/xsd/116/Common\"><SupplierBillID>B1</SupplierBillID><Amount>700</Amount>"
                + "<PaymentDate>2024-05-02</PaymentDate><KBK>18811630020016000140</KBK><OKTMO>45701000</OKTMO>"
                + "<PayerIdentifier>200000000000000AB001</PayerIdentifier><PaymentIdentificationData><SystemIdentifier>G1</SystemIdentifier>"
                + "<Bank><o:Name>Bank</o:Name><o:BIK>044525000</o:BIK></Bank></PaymentIdentificationData>"
                + "<Payee><PayeeINN>7700000001</PayeeINN><PayeeBankAcc><o:AccountNumber>40101</o:AccountNumber></PayeeBankAcc></Payee>"
                + "<ChangeStatus><c:Meaning>2</c:Meaning></ChangeStatus></p>");
        PaymetTransferMsgRqType.TransferData data = mapper.map(payment, PaymetTransferMsgRqType.TransferData.class);
        // The status is taken from ChangeStatus Meaning, here 2.
        assertEquals(2, data.getStatus().intValue());
        assertEquals(700L, data.getAmount());
        assertEquals("18811630020016000140", data.getKbk());
        assertEquals("45701000", data.getOktmo());
        assertEquals("40101", data.getPayeeAccount().get(0).getAccountNumber());
        assertEquals("G1", data.getPaymentIdentification().getSettlementDocGUID());
        assertEquals("044525000", data.getPaymentIdentification().getDrawer().getBIK());
        assertEquals("Bank", data.getPaymentIdentification().getDrawer().getName());
        // The payee INN is carried as a parameter after the payer identifier, not as a field of
        // its own.
        assertEquals("UnifiedPayerIdentifier=200000000000000AB001 PayeeINN=7700000001", parameters(data.getParameter()));

        // With no bank element, the UFK value alone is expected to fill the drawer's BIK.
        PaymentIdentificationDataType byUfk = new PaymentIdentificationDataType();
        byUfk.setUFK("7300");
        assertEquals("7300", mapper.map(byUfk, SettlementDocIdentificationType.class).getDrawer().getBIK());
    }

    @Test
    public void paymentStatusIsTheFirstAttribute() {
        // A stored document with two source bytes and two attributes named 1 and 2.
        OriginalDocType doc = new OriginalDocType();
        doc.setSrc(new byte[]{1, 2});
        doc.setDocAttributes(new OriginalDocType.DocAttributes());
        for (String name : new String[]{"1", "2"}) {
            OriginalDocType.DocAttributes.Attribute attribute = new OriginalDocType.DocAttributes.Attribute();
            attribute.setName(name);
            doc.getDocAttributes().getAttribute().add(attribute);
        }
        ExportPaymentsResponseType.Payments.PaymentInfo info = mapper.map(doc, ExportPaymentsResponseType.Payments.PaymentInfo.class);
        // The source bytes become the payment data, and only the first attribute becomes a payment
        // status.
        assertEquals(2, info.getPaymentData().length);
        assertEquals(1, info.getPaymentStatus().size());
        assertEquals("1", info.getPaymentStatus().get(0).getName());
    }

    /**
     * Builds and maps a quittance with fixed bill fields; payment identification is attached only
     * when bik is non-null, so a null bik tests the missing case.
     */
    private ExportQuittanceResponseType.Quittances.Quittance quittance(Integer kind, String bik) throws Exception {
        QuittanceType quittance = new QuittanceType();
        quittance.setSupplierBillNum("B1");
        quittance.setBillStatus("1");
        quittance.setBalance(0);
        quittance.setIsRevoked(true);
        quittance.setKind(kind);
        if (bik != null) {
            quittance.setPaymentIdentification(new SettlementDocIdentificationType());
            quittance.getPaymentIdentification().setSettlementDocGUID("G1");
            quittance.getPaymentIdentification().setDrawer(new SettlementDocIdentificationType.Drawer());
            quittance.getPaymentIdentification().getDrawer().setBIK(bik);
        }
        return mapper.map(quittance, ExportQuittanceResponseType.Quittances.Quittance.class);
    }

    @Test
    public void quittanceCarriesItsPaymentIdentification() throws Exception {
        ExportQuittanceResponseType.Quittances.Quittance byBank = quittance(1, "044525000");
        assertEquals("B1", byBank.getSupplierBillID());
        // The int balance 0 arrives as a Long.
        assertEquals(Long.valueOf(0), byBank.getBalance());
        assertTrue(byBank.isIsRevoked());
        assertEquals("044525000", byBank.getPaymentIdentificationData().getBank().getBIK());
        assertEquals("G1", byBank.getPaymentIdentificationData().getSystemIdentifier());
        // A drawer BIK of 7300 is expected to land in UFK rather than in Bank, the reverse of the
        // payment test's UFK rule.
        assertEquals("7300", quittance(1, "7300").getPaymentIdentificationData().getUFK());
        // Without payment identification, the mapping is expected to fill SystemIdentifier with
        // the fixed text PaymentNotLoaded.
        assertEquals("PaymentNotLoaded", quittance(1, null).getPaymentIdentificationData().getSystemIdentifier());
    }
}
