package com.valritix.unp.main.service.interceptor;

import static org.junit.Assert.assertTrue;

import com.valritix.unp.main.service.interceptor.common.BaseInterceptor;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.gosuslugi.smev.rev120315.BaseMessageType;
import ru.roskazna.fenronia._02000000.smevgisgmpservice.SmevFENRONIAService;
import ru.roskazna.fenronia.xsd._116.chargecreationrequest.ChargeCreationRequestType;
import ru.roskazna.fenronia.xsd._116.charge.ChargeType;
import ru.roskazna.fenronia.xsd._116.doacknowledgment.DoAcknowledgmentRequestType;
import ru.roskazna.fenronia.xsd._116.income.Income;
import ru.roskazna.fenronia.xsd._116.message.RequestMessageType;
import ru.roskazna.fenronia.xsd._116.messagedata.ImportCatalogRequest;
import ru.roskazna.fenronia.xsd._116.packagestatusrequest.PackageStatusRequestType;
import ru.roskazna.fenronia.xsd._116.paymentinfo.PaymentType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;
import ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType;
import ru.roskazna.fenronia.xsd._116.selfadministration.ImportCertificateRequestType;

/**
 * The sample requests under samples/ (one per request kind the interceptor knows) pass the
 * interceptor's validation schema and unmarshal to the generated types the operations expect.
 */
public class SampleRequestsTest {

    private static final String SMEV_NS = "http://smev.gosuslugi.ru/rev120315";
    private static final String TRANSFER_NS = "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/";

    /** Sample file and the type of its request (for imports: of the first document). */
    private static final Object[][] SAMPLES = {
            {"import-charges.xml", ChargeType.class},
            {"import-payments.xml", PaymentType.class},
            {"import-incomes.xml", Income.class},
            {"package-status.xml", PackageStatusRequestType.class},
            {"export.xml", DataRequest.class},
            {"do-acknowledgment.xml", DoAcknowledgmentRequestType.class},
            {"import-catalog.xml", ImportCatalogRequest.class},
            {"import-certificate.xml", ImportCertificateRequestType.class},
            {"charge-creation.xml", ChargeCreationRequestType.class},
    };

    @Test
    public void samplesValidateAndUnmarshal() throws Exception {
        Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(getClass().getClassLoader().getResource(BaseInterceptor.WSDL_XSD_SMEV_UNIFO_REV120315_WITHOUT_ANY_XSD))
                .newValidator();
        // the classes CXF binds for the service
        JAXBContext context = JAXBContext.newInstance(SmevFENRONIAService.class.getAnnotation(XmlSeeAlso.class).value());
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);

        for (Object[] sample : SAMPLES) {
            Document doc = dbf.newDocumentBuilder().parse(getClass().getResourceAsStream("/samples/" + sample[0]));
            validator.validate(new DOMSource(doc.getElementsByTagNameNS(SMEV_NS, "Message").item(0)));
            validator.validate(new DOMSource(doc.getElementsByTagNameNS(SMEV_NS, "MessageData").item(0)));

            BaseMessageType transferMsg = context.createUnmarshaller()
                    .unmarshal(doc.getElementsByTagNameNS(TRANSFER_NS, "FENRONIATransferMsg").item(0), BaseMessageType.class)
                    .getValue();
            JAXBElement<?> requestMessage = (JAXBElement<?>) transferMsg.getMessageData().getAppData().getAny().get(0);
            Object request = ((RequestMessageType) requestMessage.getValue()).getRequestMessageData().getValue();
            if (request instanceof ImportRequestType) {
                ImportRequestType.Package.Document document = ((ImportRequestType) request).getPackage().getDocument().get(0);
                request = document.getCharge() != null ? document.getCharge()
                        : document.getFinalPayment() != null ? document.getFinalPayment() : document.getIncome();
            }
            assertTrue(sample[0] + ": " + request, ((Class<?>) sample[1]).isInstance(request));
        }
    }
}
