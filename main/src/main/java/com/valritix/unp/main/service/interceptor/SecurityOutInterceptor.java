/*
 * Validates and signs outgoing SOAP responses in the pre-protocol-ending phase. When the check is
 * on, the body must have a FENRONIATransferMsg first child containing Message and MessageData, and
 * a failure is only logged. Body signing replaces the body with a signed copy of its first child.
 * Envelope signing then sends the whole envelope to the crypto service and installs the returned
 * envelope.
 */
package com.valritix.unp.main.service.interceptor;

import com.valritix.unp.main.service.exception.ValidationException;
import com.valritix.unp.main.service.interceptor.common.BaseInterceptor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.remoting.RemoteAccessException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Исходящий интерцептор безопасности с типом pre-protocol-ending
 */
public class SecurityOutInterceptor extends BaseInterceptor {

    private Logger loggerValidationErrors = LoggerFactory.getLogger("validation_errors");

    @Value("${rnip.main.service.validation.out.check}")
    protected boolean IS_CHECK_OUT_VALIDATION;

    public SecurityOutInterceptor() {
        super(Phase.PRE_PROTOCOL_ENDING);
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        try {
            SOAPMessage soapMess = message.getContent(SOAPMessage.class);

            SOAPBody body = soapMess.getSOAPBody();
            if (IS_CHECK_OUT_VALIDATION) {
                try {
                    Node baseNode = validateNodeFirstChildRequired("FENRONIATransferMsg",
                            "http://roskazna.ru/fenronia/02000000/SmevFENRONIAService/", body);
                    validateNodeRequired("Message",
                            "http://smev.gosuslugi.ru/rev120315", baseNode);
                    validateNodeRequired("MessageData",
                            "http://smev.gosuslugi.ru/rev120315", baseNode);
                } catch (ValidationException ex) {
                    // Failures are logged together with the full body, and the response is still
                    // sent unchanged, so validation never blocks it.
                    loggerValidationErrors.error("response: {}", nodeToString(body));
                    loggerValidationErrors.error(ex.getMessage(), ex);
                }
            }

            if (IS_MAKE_SIGNATURE) {
                // The first body child goes through a string into a new document, so signing works
                // on a standalone copy rather than the live SOAP tree.
                Document inputResponseMsg = dbfDoc.newDocumentBuilder()
                        .parse(new ByteArrayInputStream(nodeToString(body.getFirstChild())
                                .getBytes(StandardCharsets.UTF_8)));
                Document docResult = signNodeByCriteria("ResponseMessage",
                        "http://roskazna.ru/fenronia/xsd/116/Message", inputResponseMsg);

                body.removeContents();
                body.addDocument(docResult);
            }

            // This runs after body signing, so the envelope signature covers the already signed
            // body.
            if (IS_SMEV_MAKE_SIGNATURE) {
                byte[] signed = cryptoServiceClient.createSmevHeaderSecurity(
                        nodeToString(soapMess.getSOAPPart().getEnvelope())
                                .getBytes(StandardCharsets.UTF_8));
                soapMess.getSOAPPart().setContent(new DOMSource(parse(signed)));
            }

            if (IS_SMEV_MAKE_SIGNATURE || IS_MAKE_SIGNATURE) {
                // Writes the DOM edits back into the message, so the signed content is what goes
                // out.
                soapMess.saveChanges();
            }
        } catch (RemoteAccessException ex) {
            logger.error("Крипто сервис недоступен.", ex);
        } catch (Exception se) {
            logger.error(se.getMessage(), se);
            // Any other error aborts the response as a CXF Fault.
            throw new Fault(se);
        }
    }
}
