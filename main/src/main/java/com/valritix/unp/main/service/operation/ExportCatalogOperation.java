/*
 * Answers a catalog export request: the incoming DataRequest is mapped to a catalog inquiry, sent
 * through the inherited catalog client, and each returned catalog is mapped into an export
 * response, which is wrapped into message data for the request id. The result goes back only
 * through the caller's Holder. A catalog fault, a transport failure and any other exception are
 * each logged and answered with a ticket instead, whose code and text depend on the branch taken.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.ebpp.doc.catalog.client.CatalogType;
import com.valritix.ebpp.doc.catalog.client.Catalogs;
import com.valritix.ebpp.doc.catalog.client.ErrorType;
import com.valritix.ebpp.doc.catalog.client.GetCatalogFault;
import com.valritix.ebpp.doc.catalog.client.InquireMsgRq;
import com.valritix.unp.main.service.util.ErrorBean;
import com.valritix.unp.main.service.util.UnpMessagesUtil;

import java.net.SocketTimeoutException;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.catalog.ExportCatalogResponseType;
import ru.roskazna.fenronia.xsd._116.catalog.ServiceCatalogType;
import ru.roskazna.fenronia.xsd._116.message.ResponseMessageType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;

@Component
public class ExportCatalogOperation extends CommonOperation {

    /**
     * Процесс обработки запроса на выгрузку каталога услуг: каталоги запрашиваются у ЕБПП, ошибка
     * сервиса возвращается квитанцией.
     */
    public void process(String senderCode, String senderIdentifier, Holder<MessageDataType> messageData,
                        DataRequest request, String rqId, XMLGregorianCalendar reqDate) {
        try {
            InquireMsgRq getCatalogReq = mapper.map(request, InquireMsgRq.class);

            Catalogs catalogsResponse = ebppCatalogServiceClient.getCatalog(getCatalogReq);

            ExportCatalogResponseType exportCatalogResponse = new ExportCatalogResponseType();
            // hasMore is copied unchanged from the service answer; an empty catalog list still
            // yields a response, just with no ServiceCatalog entries.
            exportCatalogResponse.setHasMore(catalogsResponse.isHasMore());
            for (CatalogType catalog : catalogsResponse.getCatalog()) {
                exportCatalogResponse.getServiceCatalog().add(mapper.map(catalog, ServiceCatalogType.class));
            }

            ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
            responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createExportCatalogResponse(exportCatalogResponse));
            messageData.value = responseUtils.createMessageDataType(responseMessage);

        } catch (GetCatalogFault ex) {
            logger.error(ex.getMessage(), ex);
            // A known inner code is translated, otherwise the service's code and text pass through.
            ErrorType responseEbpp = ex.getFaultInfo();
            // Matching is against each ErrorBean's inner code or its constant name, and the first
            // match wins; null means no constant matched.
            ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(responseEbpp.getCode());
            String responseCode = (responseUnp != null) ? responseUnp.getExternalCode() : responseEbpp.getCode();
            String responseText = (responseUnp != null) ? responseUnp.getText() : responseEbpp.getErrorMessage();
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(responseCode,
                    responseText, null), rqId);
        } catch (WebServiceException ex) {
            logger.error(ex.getMessage(), ex);
            Throwable cause = ex.getCause();
            // A read timeout arrives as the cause of the WebServiceException and gets its own
            // socket-error ticket; any other cause, such as a refused connection, or no cause at
            // all gets the connect-exception ticket.
            if (cause != null && (cause instanceof SocketTimeoutException)) {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_CATALOG_SOCKET_ERROR.getExternalCode(),
                        ErrorBean.SERVICE_CATALOG_SOCKET_ERROR.getText(), null), rqId);
            } else {
                messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_CATALOG_CONNECT_EXCEPTION.getExternalCode(),
                        ErrorBean.SERVICE_CATALOG_CONNECT_EXCEPTION.getText(), null), rqId);
            }
        } catch (Exception ex) {
            // Anything else ends here as an inner-error ticket, including a mapping failure or a
            // null answer from the client, which is dereferenced above.
            logger.error(ex.getMessage(), ex);
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SERVICE_CATALOG_INNER_ERROR.getExternalCode(),
                    ErrorBean.SERVICE_CATALOG_INNER_ERROR.getText(), null), rqId);
        }
    }
}
