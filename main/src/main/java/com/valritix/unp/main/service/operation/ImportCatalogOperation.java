/*
 * Forwards a service-catalog import to the EBPP catalog client and turns its answer into a reply.
 * The request is built either from a full catalog or from a change set, and the raw catalog and
 * envelope texts are bundled into a src string. A null answer from loadCatalog means success and
 * leaves messageData untouched. An error answer is translated into an external code and text when
 * a mapping exists, and exceptions become catalog-specific error tickets.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.catalog.client.ErrorType;
import com.valritix.ebpp.doc.catalog.client.LoadCatalogRequest;
import com.valritix.unp.main.service.util.ErrorBean;
import com.valritix.unp.main.service.util.UnpMessagesUtil;

import java.net.SocketTimeoutException;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.catalog.ServiceCatalogType;
import ru.roskazna.fenronia.xsd._116.messagedata.ImportCatalogRequest;

@Component
public class ImportCatalogOperation extends CommonOperation {

    public void process(String senderCode, String senderIdentifier,
                        Holder<MessageDataType> messageData,
                        ImportCatalogRequest request, String rqId, XMLGregorianCalendar reqDate, String envelopeSrc,
                        String catalogSrc) {

        try {
            LoadCatalogRequest loadCatalogRequest = new LoadCatalogRequest();
            // The sender identifier is used as the provider's EBPP id.
            loadCatalogRequest.setBspEbppId(senderIdentifier);

            ServiceCatalogType fenroniaServiceCatalog = request.getServiceCatalog();
            JAXBElement<ServiceCatalogType> gigmpServiceCatalogChanges = request.getChanges();

            // The result has the shape
            // <src><DocSrc>catalog</DocSrc><RecSrc>envelope</RecSrc></src>, with both inputs
            // inserted verbatim.
            StringBuilder sb = new StringBuilder();
            sb.append("<src>");
            sb.append("<DocSrc>");
            sb.append(catalogSrc);
            sb.append("</DocSrc>");
            sb.append("<RecSrc>");
            sb.append(envelopeSrc);
            sb.append("</RecSrc>");
            sb.append("</src>");
            String src = sb.toString();

            loadCatalogRequest.setSrc(src);

            // A full catalog takes precedence and is sent as type 1; otherwise the change set is
            // sent as type 2.
            if (fenroniaServiceCatalog != null) {
                mapper.map(fenroniaServiceCatalog, loadCatalogRequest);
                loadCatalogRequest.setType(1);
                XMLGregorianCalendar revDate = loadCatalogRequest.getRevisionDate();
                // The revision date filled in by the mapper has its hour, minute and second set to
                // 0, so only the day part carries meaning.
                revDate.setHour(0);
                revDate.setMinute(0);
                revDate.setSecond(0);
            }
            else {
                // If both the catalog and the changes are absent, the call below throws and ends
                // in the inner-error branch.
                mapper.map(gigmpServiceCatalogChanges.getValue(), loadCatalogRequest);
                loadCatalogRequest.setType(2);
                XMLGregorianCalendar revDate = loadCatalogRequest.getRevisionDate();
                revDate.setHour(0);
                revDate.setMinute(0);
                revDate.setSecond(0);
            }

            ErrorType responseEbpp = ebppCatalogServiceClient.loadCatalog(loadCatalogRequest);

            // On success the method returns without setting messageData.value.
            if (responseEbpp == null) { // успех
                return;
            }

            // The EBPP inner code is looked up among the known ErrorBean codes.
            ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(responseEbpp.getCode());

            // With no mapping, the raw EBPP code and message are passed through unchanged.
            String responseCode = (responseUnp != null) ? responseUnp.getExternalCode() : responseEbpp.getCode();
            String responseText = (responseUnp != null) ? responseUnp.getText() : responseEbpp.getErrorMessage();

            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(responseCode,
                    responseText, null), rqId);

        } catch (WebServiceException ex) {
            logger.error(ex.getMessage(), ex);
            // A timeout underneath the web-service call is reported as a socket error, and every
            // other transport failure as a connection error; this catch has to precede the general
            // Exception catch, which Java requires for a subclass.
            Throwable cause = ex.getCause();
            if (cause != null && (cause instanceof SocketTimeoutException)) {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_CATALOG_SOCKET_ERROR.getExternalCode(),
                        ErrorBean.SERVICE_CATALOG_SOCKET_ERROR.getText(), null), rqId);
            } else {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_CATALOG_CONNECT_EXCEPTION.getExternalCode(),
                        ErrorBean.SERVICE_CATALOG_CONNECT_EXCEPTION.getText(), null), rqId);
            }
        } catch (Exception ex) {
            // Any other failure, such as one from mapping or from a missing change set, becomes
            // SERVICE_CATALOG_INNER_ERROR.
            logger.error(ex.getMessage(), ex);
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_CATALOG_INNER_ERROR.getExternalCode(),
                    ErrorBean.SERVICE_CATALOG_INNER_ERROR.getText(), null), rqId);
        }
    }
}
