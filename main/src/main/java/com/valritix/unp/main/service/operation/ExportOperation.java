/*
 * Routes an incoming export DataRequest, by its kind string, either to a local export operation or
 * to a forwarding call through fenroNiaServiceUtil, and writes the outcome into the messageData
 * holder that the caller reads afterwards. The sender's provider record supplies the forwarding
 * identity and the duplicate flag. That flag, together with the shape of the filter, decides
 * whether charges, payments and quittances are forwarded or served locally. For a single-payer
 * CHARGE or PAYMENT lookup flagged as an identifier, charges are found locally first, their UINs
 * replace the payer filter, and the request is re-marshalled to DOM and forwarded. For forwarded
 * payments and quittances, exportFromGisByServiceCode turns one service code into KBK and taxpayer
 * restrictions, or answers with an empty result.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.fenronia.FenroNiaConstants;
import com.valritix.unp.dbaccess.model.ParametersDefinitions;
import com.valritix.unp.dbaccess.model.Services;
import com.valritix.unp.main.service.db.bean.SenderBean;
import com.valritix.unp.main.service.dto.ChargesWithHasMoreBean;
import com.valritix.unp.main.service.exception.SenderNotActiveException;
import com.valritix.unp.main.service.exception.SenderNotDeterminedException;
import com.valritix.unp.main.service.exception.SenderNotExistsException;
import com.valritix.unp.main.service.exception.SenderWrongOrgTypeException;
import com.valritix.unp.main.service.fenronia.FenroNiaServiceUtil;
import com.valritix.unp.main.service.util.ErrorBean;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.Holder;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Node;

import ru.gosuslugi.smev.rev120315.AppDataType;
import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.common.ParameterType;
import ru.roskazna.fenronia.xsd._116.common.PayerIdentificationType;
import ru.roskazna.fenronia.xsd._116.exportpaymentsresponse.ExportPaymentsResponseType;
import ru.roskazna.fenronia.xsd._116.exportquittanceresponse.ExportQuittanceResponseType;
import ru.roskazna.fenronia.xsd._116.message.RequestMessageType;
import ru.roskazna.fenronia.xsd._116.message.ResponseMessageType;
import ru.roskazna.fenronia.xsd._116.pgu_chargesresponse.ExportChargesResponseType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.ObjectFactory;

@Component
public class ExportOperation extends CommonOperation {

    /**
     * Serves the CATALOG kind, and only after the EXPCATALOG access check has run.
     */
    @Autowired
    private ExportCatalogOperation exportCatalogOperation;

    /**
     * Serves charge kinds locally. For identifier lookups it also returns the matched charge UINs
     * and a has-more flag, which are merged into a forwarded request. Both the charges branch and
     * the payments branch call it.
     */
    @Autowired
    private ExportChargesOperation exportChargesOperation;

    /**
     * Local handler for payment kinds when neither forwarding nor the identifier lookup applies.
     */
    @Autowired
    private ExportPaymentsOperation exportPaymentsOperation;

    /**
     * Local handler for quittance kinds; it receives the matched kind string because that set
     * holds two values.
     */
    @Autowired
    private ExportQuittancesOperation exportQuittancesOperation;

    /**
     * Local handler for INCOME; unlike the other handlers it is given the resolved SenderBean.
     */
    @Autowired
    private ExportIncomesOperation exportIncomesOperation;

    /**
     * Performs the forwarding HTTP call and writes the reply into the same messageData holder.
     * This is why messageData.value is read as a response message right after each call.
     */
    @Autowired(required = false)
    private FenroNiaServiceUtil fenroNiaServiceUtil;

    private static final ObjectFactory DATAREQUEST_OBJECT_FACTORY = new ObjectFactory();
    /**
     * Kinds handled by the charges branch. Every entry of KIND_TEMP_CHARGES is also listed here.
     */
    public static final Set<String> KIND_CHARGES = new HashSet<>(Arrays.asList("CHARGE", "CHARGENOTFULLMATCHED",
            "CHARGESTATUS", "CHARGE-PRIOR-STATUS", "CHARGE-PRIOR-NOTFULLMATCHED", "TEMP-CHARGING",
            "TEMP-CHARGING-STATUS", "TEMP-CHARGING-NOTFULLMATCHED"));
    /**
     * Kinds that are forwarded whenever they reach the charges branch, whatever the provider's
     * duplicate flag or the filter's shape.
     */
    public static final Set<String> KIND_TEMP_CHARGES = new HashSet<>(Arrays.asList(
            "CHARGE-PRIOR-STATUS", "CHARGE-PRIOR-NOTFULLMATCHED", "TEMP-CHARGING",
            "TEMP-CHARGING-STATUS", "TEMP-CHARGING-NOTFULLMATCHED"));
    /**
     * Kinds handled by the payments branch; only "PAYMENT" itself can qualify for the single-payer
     * identifier lookup.
     */
    public static final Set<String> KIND_PAYMENTS = new HashSet<>(Arrays.asList("PAYMENT", "PAYMENTMODIFIED",
            "PAYMENTUNMATCHED", "PAYMENTCANCELLED"));
    /**
     * Kinds handled by the quittances branch; the matched value is passed on to the quittance
     * operation unchanged.
     */
    public static final Set<String> KIND_QUITTANCES = new HashSet<>(Arrays.asList("QUITTANCE", "ALLQUITTANCE"));
    /**
     * Catalog and income kinds bypass the empty-filter rule and all forwarding logic.
     */
    public static final Set<String> KIND_CATALOG = new HashSet<>(Arrays.asList("CATALOG"));
    public static final Set<String> KIND_INCOME = new HashSet<>(Arrays.asList("INCOME"));

    /**
     * Dispatches one export request, and its result travels only through messageData. Each early
     * return first stores an error ticket or an empty response there. A kind outside all six sets
     * passes through with messageData left as it was. The request must carry a filter with
     * conditions, because they are read before any kind test.
     */
    public void process(String senderCode, String senderIdentifier, String senderRole,
                        Holder<MessageDataType> messageData, DataRequest request,
                        String rqId, XMLGregorianCalendar reqDate, MessageContext messageContext) throws
            SenderNotExistsException, SenderWrongOrgTypeException, SenderNotActiveException, SenderNotDeterminedException {

        // The sender is resolved before the kind is examined, so the lookup happens even for kinds
        // that no branch handles.
        SenderBean senderBean = bsCpProvidersService.getSender(senderIdentifier);

        // Each provider attribute comes from getBsProvider() when that is present and otherwise
        // from getCpProvider(). The code assumes at least one of the two is set.
        String ebppId = senderBean.getBsProvider() != null ? senderBean.getBsProvider().getEbppId() :
                senderBean.getCpProvider().getEbppId();
        String fenroNiaSenderIdentifier = (senderBean.getBsProvider() != null) ? senderBean.getBsProvider().getUnifoSenderId() :
                senderBean.getCpProvider().getUnifoSenderId();
        String fenroNiaSenderRole = (senderBean.getBsProvider() != null) ? senderBean.getBsProvider().getUnifoSenderRole() :
                senderBean.getCpProvider().getUnifoSenderRole();
        // Provider flag that switches charges, payments and quittances to forwarding when the
        // request also qualifies through isFenroNiaRequest.
        boolean isDuplicate = senderBean.getBsProvider() != null ? senderBean.getBsProvider().getIsDuplicate() :
                senderBean.getCpProvider().getIsDuplicate();
        String kindRequest = request.getKind();
        boolean isNeedSendingToFenroNia = false;
        DataRequest.Filter.Conditions requestConditions = request.getFilter().getConditions();
        DataRequest.Filter.Conditions.Payers payers = requestConditions.getPayers();
        DataRequest.Filter.Conditions.ServicesCodesList servicesCodeList = requestConditions.getServicesCodesList();
        // A request qualifies for forwarding when its rqId does not start with "I", its
        // allDateCatalog flag is absent and it names no payer. Example: rqId "R-17" with no
        // catalog flag and an empty payer list gives true. rqId "I-17" gives false whatever the
        // filter holds.
        boolean isFenroNiaRequest = !StringUtils.startsWith(rqId, "I") && requestConditions.isAllDateCatalog() == null &&
                (payers == null || CollectionUtils.isEmpty(payers.getPayerIdentification()));

        // Charges, payments and quittances need a filter that constrains something: identifiers,
        // payers, service codes or a timeslot.
        if (KIND_CHARGES.contains(kindRequest) || KIND_TEMP_CHARGES.contains(kindRequest)
                || KIND_PAYMENTS.contains(kindRequest) || KIND_QUITTANCES.contains(kindRequest)) {
            DataRequest.Filter.Conditions exportConditions = request.getFilter().getConditions();
            // Only these four conditions count. A filter with none of them ends with the UNIFO34
            // ticket before any access check, lookup or forwarding.
            if (exportConditions.getChargesIdentifiers() == null &&
                    exportConditions.getPayers() == null &&
                    exportConditions.getServicesCodesList() == null &&
                    exportConditions.getTimeslot() == null) {
                messageData.value =
                        responseUtils.createMessageDataType(
                                responseUtils.createTicket(ErrorBean.UNIFO34.getExternalCode(),
                                        ErrorBean.UNIFO34.getText(), null),
                                rqId);
                return;
            }
        }

        if (KIND_CHARGES.contains(kindRequest) || KIND_TEMP_CHARGES.contains(kindRequest)) {
            // The access check uses the operation looked up from the kind string itself, so each
            // charge kind is checked under its own code.
            bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole,
                    FenroNiaConstants.AvailableOperations.getAvailableOperationByCode(kindRequest));

            // Charges additionally require an absent service code list before forwarding. Payments
            // and quittances do not, because their forwarding path rewrites a single code into
            // other restrictions.
            isFenroNiaRequest = isFenroNiaRequest && servicesCodeList == null;
            // Temporary-charge kinds are always forwarded; other charge kinds are forwarded only
            // for a duplicate provider with a qualifying request. Example: "TEMP-CHARGING" with
            // isDuplicate false still forwards, while "CHARGE" with isDuplicate true and one payer
            // listed stays local.
            isNeedSendingToFenroNia = KIND_TEMP_CHARGES.contains(kindRequest) ? true : isDuplicate && isFenroNiaRequest;
            // Forwarding needs both the forwarding sender identifier and role from the provider
            // record. If either is blank, the request ends with the GIS_GMP_SENDER_ID_EMPTY ticket
            // and no call is made.
            if (isNeedSendingToFenroNia &&
                    (StringUtils.isBlank(fenroNiaSenderIdentifier) || StringUtils.isBlank(fenroNiaSenderRole))) {

                logger.error("Provider with ebppId='{}' have not GIS GMP senderIdentifier or role", ebppId);
                messageData.value =
                        responseUtils.createMessageDataType(
                                responseUtils.createTicket(ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getExternalCode(),
                                        ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getText(), null),
                                rqId);
                return;

            }
            if (isNeedSendingToFenroNia) {
                // The MessageData node stored in the message context is forwarded as received; the
                // JAXB request is not edited on this path.
                fenroNiaServiceUtil.sendHttpMessage((Node) messageContext.get("MESSAGE_DATA_SRC"),
                        fenroNiaSenderIdentifier, fenroNiaSenderRole, messageData, rqId,
                        FenroNiaServiceUtil.Operations.DataRequest.name(), senderBean, ebppId);
            } else {
                // Becomes true only for a CHARGE request whose rqId does not start with "I" and
                // which has exactly one payer identification. That identification must carry a
                // non-blank service code and exactly one parameter whose IsId equals 1.
                boolean sendToGisByIdentifiers = false;
                if ("CHARGE".equals(kindRequest) && !StringUtils.startsWith(rqId, "I") &&
                        payers != null && !CollectionUtils.isEmpty(payers.getPayerIdentification()) &&
                        payers.getPayerIdentification().size() == 1) {

                    List<PayerIdentificationType> payerIdentifications = payers.getPayerIdentification();
                    PayerIdentificationType payerIdentification = payerIdentifications.get(0);
                    List<ParameterType> simpleParameterOrComplexParameter = payerIdentification.getSimpleParameterOrComplexParameter();

                    if (simpleParameterOrComplexParameter.size() == 1 &&
                            StringUtils.isNotBlank(payerIdentification.getServiceCode())) {
                        ParameterType simpleOrComplexParameter = simpleParameterOrComplexParameter.get(0);
                        // IsId must be present and numerically equal to one. A missing IsId, or a
                        // value such as 0 or 2, leaves the flag false, and the local charges
                        // lookup alone answers.
                        if (simpleOrComplexParameter.getIsId() != null &&
                                BigInteger.valueOf(1).compareTo(simpleOrComplexParameter.getIsId()) == 0
                                ) {
                            sendToGisByIdentifiers = true;
                            // Identifier lookups are capped at 100 rows per page. An explicit page
                            // length above 100 ends with the RNP000410 ticket, and missing paging
                            // becomes page 1 of length 100. Example: pageLength 150 is rejected,
                            // while 100 is accepted.
                            if (request.getPaging() != null) {
                                if (request.getPaging().getPageLength() > 100) {
                                    logger.error("export by parameters to GIS GMP pageLength more than 100 - '{}'",
                                            request.getPaging().getPageLength());
                                    messageData.value = responseUtils.createMessageDataType(
                                            responseUtils.createTicket(ErrorBean.RNP000410.getExternalCode(),
                                                    ErrorBean.RNP000410.getText(), null),
                                            rqId);
                                    return;
                                }
                            } else {
                                // The default paging is stored on the request so that the local
                                // charges lookup below applies it.
                                DataRequest.Paging paging = new DataRequest.Paging();
                                paging.setPageNumber(1);
                                paging.setPageLength(100);
                                request.setPaging(paging);
                            }
                        }
                    }
                }

                // With sendToGisByIdentifiers false, this call alone produces the answer. With
                // true, it returns the matched UINs and a has-more flag, which are used to build
                // the forwarded request.
                ChargesWithHasMoreBean chargesWithHasMoreBean = exportChargesOperation.process(senderIdentifier,
                        senderRole, messageData, request, rqId, reqDate, sendToGisByIdentifiers, null);

                // If the local lookup found no UINs, nothing is forwarded and messageData keeps
                // whatever the charges operation wrote.
                if (sendToGisByIdentifiers && !CollectionUtils.isEmpty(chargesWithHasMoreBean.getUins())) {
                    try {
                        Node messageDataRequestInNode = (Node) messageContext.get("MESSAGE_DATA_SRC"); // хранится source MessageData XML запроса
                        // messageData.value is read here as the incoming request message, so this
                        // step needs the holder to still carry a RequestMessageType. Any other
                        // content raises a cast error that the catch below handles.
                        MessageDataType messageDataValue = messageData.value;
                        AppDataType appData = messageDataValue.getAppData();
                        List<Object> lObj = appData.getAny();
                        JAXBElement<?> jaxbElement = (JAXBElement) lObj.get(0);
                        RequestMessageType requestMessage = (RequestMessageType) jaxbElement.getValue();
                        DataRequest dataRequestIn = (DataRequest) requestMessage.getRequestMessageData().getValue();
                        // Paging, payers and the catalog flag are removed, and the found UINs
                        // become the only identifiers. The forwarded request therefore asks for
                        // those charges directly instead of repeating the payer search.
                        dataRequestIn.setPaging(null);
                        DataRequest.Filter filter = dataRequestIn.getFilter();

                        filter.getConditions().setPayers(null);
                        filter.getConditions().setAllDateCatalog(null);

                        DataRequest.Filter.Conditions.ChargesIdentifiers chargesIdentifiers =
                                new DataRequest.Filter.Conditions.ChargesIdentifiers();
                        chargesIdentifiers.getSupplierBillID().addAll(chargesWithHasMoreBean.getUins());
                        filter.getConditions().setChargesIdentifiers(chargesIdentifiers);

                        // The signature is cleared before marshalling, so the rebuilt message
                        // carries no signature element from the incoming request.
                        dataRequestIn.setSignature(null);

                        QName qname = new QName("http://smev.gosuslugi.ru/rev120315", "MessageData");
                        // The edited JAXB tree is marshalled back into a DOM element under the
                        // MessageData name, replacing the node taken from the context.
                        messageDataRequestInNode = jaxbUtil.jaxbObjectToDom(new JAXBElement<>(qname,
                                MessageDataType.class, messageDataValue)).getDocumentElement();
                        // After this call messageData.value holds the forwarded reply, and the
                        // lines below read it as a ResponseMessageType.
                        fenroNiaServiceUtil.sendHttpMessage(messageDataRequestInNode, fenroNiaSenderIdentifier,
                                fenroNiaSenderRole, messageData, rqId,
                                FenroNiaServiceUtil.Operations.DataRequest.name(), senderBean, ebppId);

                        MessageDataType messageDataValueResponse = messageData.value;
                        AppDataType appDataResponse = messageDataValueResponse.getAppData();
                        List<Object> lObjResponse = appDataResponse.getAny();
                        JAXBElement<?> jaxbElementResponse = (JAXBElement) lObjResponse.get(0);
                        ResponseMessageType responseMessage = (ResponseMessageType) jaxbElementResponse.getValue();

                        Object responseMessageData = responseMessage.getResponseMessageData().getValue();
                        // Only a charges reply gets its has-more flag replaced by the local one,
                        // which reflects the page limit of the local lookup; the forwarded request
                        // carried no paging. Any other reply type passes through untouched.
                        if (responseMessageData instanceof ExportChargesResponseType) {
                            ExportChargesResponseType exportChargesResponse = (ExportChargesResponseType) responseMessageData;
                            exportChargesResponse.getCharges().setHasMore(chargesWithHasMoreBean.isHasMore());
                        }
                    } catch (Exception ex) {
                        // Any failure while editing, marshalling, forwarding or reading the reply
                        // replaces messageData with the SERVICE_BILL_INNER_ERROR ticket. The
                        // exception is logged and not rethrown.
                        logger.error(ex.getMessage(), ex);
                        messageData.value =
                                responseUtils.createMessageDataType(
                                        responseUtils.createTicket(ErrorBean.SERVICE_BILL_INNER_ERROR.getExternalCode(),
                                                ErrorBean.SERVICE_BILL_INNER_ERROR.getText(), null),
                                        rqId);
                    }
                }
            }
        } else if (KIND_PAYMENTS.contains(kindRequest)) {
            bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole,
                    FenroNiaConstants.AvailableOperations.getAvailableOperationByCode(kindRequest));
            // Payments are forwarded only for a duplicate provider with a qualifying request; a
            // service code list does not block forwarding here.
            isNeedSendingToFenroNia = isDuplicate && isFenroNiaRequest;
            if (isNeedSendingToFenroNia &&
                    (StringUtils.isBlank(fenroNiaSenderIdentifier) || StringUtils.isBlank(fenroNiaSenderRole))) {

                logger.error("Provider with ebppId='{}' have not GIS GMP senderIdentifier or role", ebppId);
                messageData.value =
                        responseUtils.createMessageDataType(
                                responseUtils.createTicket(ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getExternalCode(),
                                        ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getText(), null),
                                rqId);

                return;
            }
            if (isNeedSendingToFenroNia) {
                // Wrapped in a Holder so that exportFromGisByServiceCode can swap in a rewritten
                // node before forwarding.
                Holder<Node> messageDataRequestInNode = new Holder<>((Node) messageContext.get("MESSAGE_DATA_SRC")); // хранится source MessageData XML запроса
                // Forwarding happens only on true. On false, messageData already holds an empty
                // payments answer or an error ticket.
                if (exportFromGisByServiceCode(servicesCodeList, messageData, messageDataRequestInNode, rqId, "payment")) {
                    fenroNiaServiceUtil.sendHttpMessage(messageDataRequestInNode.value, fenroNiaSenderIdentifier,
                            fenroNiaSenderRole, messageData, rqId,
                            FenroNiaServiceUtil.Operations.DataRequest.name(), senderBean, ebppId);
                }
            } else {
                boolean sendToGisByIdentifiers = false;
                // Same qualification as in the charges branch, applied to kind "PAYMENT" and with
                // the same 100-row page rule below.
                if ("PAYMENT".equals(kindRequest) && !StringUtils.startsWith(rqId, "I") &&
                        payers != null && !CollectionUtils.isEmpty(payers.getPayerIdentification()) &&
                        payers.getPayerIdentification().size() == 1) {

                    List<PayerIdentificationType> payerIdentifications = payers.getPayerIdentification();
                    PayerIdentificationType payerIdentification = payerIdentifications.get(0);
                    List<ParameterType> simpleParameterOrComplexParameter = payerIdentification.getSimpleParameterOrComplexParameter();

                    if (simpleParameterOrComplexParameter.size() == 1 &&
                            StringUtils.isNotBlank(payerIdentification.getServiceCode())) {
                        ParameterType simpleOrComplexParameter = simpleParameterOrComplexParameter.get(0);
                        if (simpleOrComplexParameter.getIsId() != null &&
                                BigInteger.valueOf(1).compareTo(simpleOrComplexParameter.getIsId()) == 0) {
                            sendToGisByIdentifiers = true;
                            if (request.getPaging() != null) {
                                // Page lengths above 100 are rejected with RNP000410, and missing
                                // paging defaults to page 1 of length 100, as for charges.
                                if (request.getPaging().getPageLength() > 100) {
                                    logger.error("export by parameters to GIS GMP pageLength more than 100 - '{}'", request.getPaging().getPageLength());
                                    messageData.value =
                                            responseUtils.createMessageDataType(
                                                    responseUtils.createTicket(ErrorBean.RNP000410.getExternalCode(),
                                                            ErrorBean.RNP000410.getText(), null),
                                                    rqId);

                                    return;
                                }
                            } else {
                                DataRequest.Paging paging = new DataRequest.Paging();
                                paging.setPageNumber(1);
                                paging.setPageLength(100);
                                request.setPaging(paging);
                            }
                        }
                    }
                }
                if (sendToGisByIdentifiers) {
                    // A single-payer identifier payment lookup first finds charges locally under
                    // the "CHARGE" kind, then forwards a payments request restricted to those
                    // charges' UINs.
                    ChargesWithHasMoreBean chargesWithHasMoreBean = exportChargesOperation.process(senderIdentifier,
                            senderRole, messageData, request, rqId, reqDate, sendToGisByIdentifiers, "CHARGE");

                    // With no matching charges, the answer is an empty payments response with
                    // hasMore false, and no forwarding takes place.
                    if (CollectionUtils.isEmpty(chargesWithHasMoreBean.getUins())) {
                        ExportPaymentsResponseType exportPaymentsResponse = new ExportPaymentsResponseType();
                        ExportPaymentsResponseType.Payments payments = new ExportPaymentsResponseType.Payments();
                        payments.setHasMore(Boolean.FALSE);
                        exportPaymentsResponse.setPayments(payments);
                        ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                        responseMessage.setResponseMessageData(
                                objectFactoryMessageDataResponse.createExportPaymentsResponse(exportPaymentsResponse));
                        messageData.value = responseUtils.createMessageDataType(responseMessage);
                        return;
                    } else {
                        try {
                            Node messageDataRequestInNode = (Node) messageContext.get("MESSAGE_DATA_SRC"); // хранится source MessageData XML запроса

                            // As in the charges branch, messageData.value must still hold the
                            // incoming request at this point. The kind inside it is left
                            // unchanged; only the filter is narrowed.
                            MessageDataType messageDataValue = messageData.value;
                            AppDataType appData = messageDataValue.getAppData();
                            List<Object> lObj = appData.getAny();
                            JAXBElement<?> jaxbElement = (JAXBElement) lObj.get(0);
                            RequestMessageType requestMessage = (RequestMessageType) jaxbElement.getValue();
                            DataRequest dataRequestIn = (DataRequest) requestMessage.getRequestMessageData().getValue();
                            // Paging, payers and the catalog flag are dropped, so the found UINs
                            // alone select what the forwarded request asks for.
                            dataRequestIn.setPaging(null);
                            DataRequest.Filter filter = dataRequestIn.getFilter();

                            filter.getConditions().setPayers(null);
                            filter.getConditions().setAllDateCatalog(null);

                            DataRequest.Filter.Conditions.ChargesIdentifiers chargesIdentifiers =
                                    new DataRequest.Filter.Conditions.ChargesIdentifiers();
                            chargesIdentifiers.getSupplierBillID().addAll(chargesWithHasMoreBean.getUins());
                            filter.getConditions().setChargesIdentifiers(chargesIdentifiers);

                            dataRequestIn.setSignature(null);

                            QName qname = new QName("http://smev.gosuslugi.ru/rev120315", "MessageData");
                            messageDataRequestInNode = jaxbUtil.jaxbObjectToDom(new JAXBElement<>(qname,
                                    MessageDataType.class, messageDataValue)).getDocumentElement();

                            // The reply overwrites messageData.value and is read back below as a
                            // ResponseMessageType.
                            fenroNiaServiceUtil.sendHttpMessage(messageDataRequestInNode, fenroNiaSenderIdentifier,
                                    fenroNiaSenderRole, messageData, rqId,
                                    FenroNiaServiceUtil.Operations.DataRequest.name(), senderBean, ebppId);

                            MessageDataType messageDataValueResponse = messageData.value;
                            AppDataType appDataResponse = messageDataValueResponse.getAppData();
                            List<Object> lObjResponse = appDataResponse.getAny();
                            JAXBElement<?> jaxbElementResponse = (JAXBElement) lObjResponse.get(0);
                            ResponseMessageType responseMessage = (ResponseMessageType) jaxbElementResponse.getValue();

                            Object responseMessageData = responseMessage.getResponseMessageData().getValue();
                            // Only a payments reply receives the has-more flag from the local
                            // charges lookup.
                            if (responseMessageData instanceof ExportPaymentsResponseType) {
                                ExportPaymentsResponseType exportPaymentsResponse = (ExportPaymentsResponseType) responseMessageData;
                                exportPaymentsResponse.getPayments().setHasMore(chargesWithHasMoreBean.isHasMore());
                            }
                        } catch (Exception ex) {
                            // Any failure in this path replaces messageData with the
                            // SERVICE_BILL_INNER_ERROR ticket.
                            logger.error(ex.getMessage(), ex);
                            messageData.value =
                                    responseUtils.createMessageDataType(
                                            responseUtils.createTicket(ErrorBean.SERVICE_BILL_INNER_ERROR.getExternalCode(),
                                                    ErrorBean.SERVICE_BILL_INNER_ERROR.getText(), null),
                                            rqId);
                        }
                    }
                } else {
                    // Local payment export covers every payment case that is neither forwarded nor
                    // an identifier lookup.
                    exportPaymentsOperation.process(senderIdentifier, senderRole, messageData, request, rqId, reqDate);
                }
            }
        } else if (KIND_QUITTANCES.contains(kindRequest)) {
            bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole,
                    FenroNiaConstants.AvailableOperations.getAvailableOperationByCode(kindRequest));
            // Quittances use the same forwarding rule as payments: a duplicate provider plus a
            // qualifying request, with service codes allowed.
            isNeedSendingToFenroNia = isDuplicate && isFenroNiaRequest;
            if (isNeedSendingToFenroNia &&
                    (StringUtils.isBlank(fenroNiaSenderIdentifier) || StringUtils.isBlank(fenroNiaSenderRole))) {

                logger.error("Provider with ebppId='{}' have not GIS GMP senderIdentifier or role", ebppId);
                messageData.value =
                        responseUtils.createMessageDataType(
                                responseUtils.createTicket(ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getExternalCode(),
                                        ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getText(), null),
                                rqId);
                return;
            }
            if (isNeedSendingToFenroNia) {
                Holder<Node> messageDataRequestInNode = new Holder<>((Node) messageContext.get("MESSAGE_DATA_SRC")); // хранится source MessageData XML запроса
                // Passing "quittance" makes the helper answer with an empty quittances list or the
                // quittance error ticket when it declines to forward.
                if (exportFromGisByServiceCode(servicesCodeList, messageData, messageDataRequestInNode, rqId, "quittance")) {
                    fenroNiaServiceUtil.sendHttpMessage(messageDataRequestInNode.value, fenroNiaSenderIdentifier,
                            fenroNiaSenderRole, messageData, rqId,
                            FenroNiaServiceUtil.Operations.DataRequest.name(), senderBean, ebppId);
                }
            } else {
                // Local quittance export, given the exact kind, since QUITTANCE and ALLQUITTANCE
                // share this branch.
                exportQuittancesOperation.process(kindRequest, senderIdentifier, senderRole, messageData, request, rqId, reqDate);
            }
        } else if (KIND_CATALOG.contains(kindRequest)) {
            // Catalog requests always go to the local catalog operation once the EXPCATALOG check
            // has run.
            bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole,
                    FenroNiaConstants.AvailableOperations.EXPCATALOG);
            exportCatalogOperation.process(senderCode, senderIdentifier, messageData, request, rqId, reqDate);
        } else if (KIND_INCOME.contains(kindRequest)) {
            // Income requests always go to the local income operation once the INCOME check has
            // run; the resolved sender record goes with them.
            bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole,
                    FenroNiaConstants.AvailableOperations.INCOME);
            exportIncomesOperation.process(senderBean, senderCode, senderIdentifier, messageData, request, rqId, reqDate);
        }
    }

    /**
     * Prepares a forwarded payments or quittances request from its service code list. It returns
     * true when the caller should forward messageDataRequestInNode.value: the node is left as
     * received when the list is null and replaced by a rewritten node otherwise. It returns false
     * when messageData already holds the answer. kind is compared only with "payment" and
     * "quittance"; any other value returns false on those paths without writing messageData.
     */
    private boolean exportFromGisByServiceCode(DataRequest.Filter.Conditions.ServicesCodesList servicesCodeList,
                                           Holder<MessageDataType> messageData,
                                           Holder<Node> messageDataRequestInNode,
                                           String rqId, String kind) {
        // Never reassigned; true is returned only when no empty-result or error path was taken.
        boolean isNeedSendToGis = true;
        boolean emptyResponseMessage = false;
        // Without a service code list there is nothing to translate, so the incoming node is
        // forwarded as it is.
        if (servicesCodeList != null){
            List<String> serviceCodes = servicesCodeList.getServiceCode();

            // Only exactly one code can be translated. An empty list, or two or more codes, gives
            // an empty result instead of a forwarded query. Example: codes "A" and "B" yield an
            // empty payments or quittances list with hasMore false.
            if (serviceCodes.size() == 0 || serviceCodes.size() > 1) {
                emptyResponseMessage = true;
            } else {
                // A null from the active-service lookup also gives an empty result.
                Services service = servicesDao.getActiveByCodeSilent(serviceCodes.get(0));
                if (service == null) {
                   emptyResponseMessage = true;
                } else {

                    // INN and KPP come from the service's provider record, which the code expects
                    // to be present.
                    String inn = service.getServicesProviders().getInn();
                    String kpp = service.getServicesProviders().getKpp();
                    String kbk = null;

                    // The KBK is the default value of the first definition named "KBK" met while
                    // iterating the set. If several share that name, iteration order decides which
                    // one is used.
                    Set<ParametersDefinitions> parametersDefinitionses = service.getParametersDefinitionses();

                    if (!CollectionUtils.isEmpty(parametersDefinitionses)) {
                        for (ParametersDefinitions pd : parametersDefinitionses) {
                            if ("KBK".equals(pd.getName())) {
                                kbk = pd.getDefaultValue();

                                // A zero KBK, written either as "0" or as twenty zeros, is treated
                                // as missing.
                                if ("0".equals(kbk) || "00000000000000000000".equals(kbk)) {
                                    kbk = null;
                                }

                                break;
                            }
                        }
                    }

                    // Both an INN and a usable KBK are required; if either is missing the answer
                    // is an empty result.
                    if (StringUtils.isBlank(inn) || StringUtils.isBlank(kbk)) {
                        emptyResponseMessage = true;
                    } else {

                        try {
                            // The rewrite edits the JAXB request held in messageData.value, so the
                            // holder must still hold the incoming RequestMessageType at this
                            // point.
                            MessageDataType messageDataValue = messageData.value;
                            AppDataType appData = messageDataValue.getAppData();
                            List<Object> lObj = appData.getAny();
                            JAXBElement<?> jaxbElement = (JAXBElement) lObj.get(0);
                            RequestMessageType requestMessage = (RequestMessageType) jaxbElement.getValue();
                            DataRequest dataRequestIn = (DataRequest) requestMessage.getRequestMessageData().getValue();
                            DataRequest.Filter filter = dataRequestIn.getFilter();

                            // The service code and catalog flag are replaced by addition
                            // restrictions: a KBK classifier, plus a taxpayer identification with
                            // the INN and, when not blank, the KPP. Example: a service with an
                            // INN, a blank KPP and KBK "X" gives one KBK entry and a taxpayer
                            // entry holding only the INN.
                            filter.getConditions().setServicesCodesList(null);
                            filter.getConditions().setAllDateCatalog(null);

                            DataRequest.Filter.AdditionRestrictions addRestriction = new DataRequest.Filter.AdditionRestrictions();
                            DataRequest.Filter.AdditionRestrictions.KBKClassifier kbkClassifier = new DataRequest.Filter.AdditionRestrictions.KBKClassifier();
                            kbkClassifier.getKBK().add(kbk);

                            addRestriction.setKBKClassifier(kbkClassifier);

                            DataRequest.Filter.AdditionRestrictions.SubordinateIdList subordinateIdList =
                                    new DataRequest.Filter.AdditionRestrictions.SubordinateIdList();
                            DataRequest.Filter.AdditionRestrictions.SubordinateIdList.TaxpayerIdentification taxPayer =
                                    new DataRequest.Filter.AdditionRestrictions.SubordinateIdList.TaxpayerIdentification();
                            taxPayer.setInn(inn);

                            if (StringUtils.isNotBlank(kpp))
                                taxPayer.setKpp(kpp);

                            subordinateIdList.getTaxpayerIdentificationOrPayeeID().add(taxPayer);

                            addRestriction.setSubordinateIdList(subordinateIdList);
                            // Setting the restrictions replaces any addition restrictions the
                            // incoming filter already carried.
                            filter.setAdditionRestrictions(addRestriction);

                            // The signature is cleared so that the rebuilt message carries none
                            // from the incoming request.
                            dataRequestIn.setSignature(null);

                            QName qname = new QName("http://smev.gosuslugi.ru/rev120315", "MessageData");
                            // The rebuilt node reaches the caller through the holder, and the
                            // caller forwards it.
                            messageDataRequestInNode.value = jaxbUtil.jaxbObjectToDom(new JAXBElement<>(qname,
                                    MessageDataType.class, messageDataValue)).getDocumentElement();
                        } catch (Exception ex) {
                            // On any failure, the kind decides whether the payment or quittance
                            // error ticket goes into messageData. Returning false stops the caller
                            // from forwarding.
                            logger.error(ex.getMessage(), ex);
                            if ("payment".equals(kind)) {
                                messageData.value =
                                        responseUtils.createMessageDataType(
                                                responseUtils.createTicket(ErrorBean.SERVICE_PAYMENT_INNER_ERROR.getExternalCode(),
                                                        ErrorBean.SERVICE_PAYMENT_INNER_ERROR.getText(), null),
                                                rqId);
                            } else if ("quittance".equals(kind)) {
                                messageData.value =
                                        responseUtils.createMessageDataType(
                                                responseUtils.createTicket(ErrorBean.SERVICE_QUITTANCES_INNER_ERROR.getExternalCode(),
                                                        ErrorBean.SERVICE_QUITTANCES_INNER_ERROR.getText(), null),
                                                rqId);
                            }
                            return false;
                        }
                    }
                }
            }
        }

        // An empty result is answered with a response of the kind's type that holds no items and
        // has hasMore false, built on a fresh response message for rqId.
        if (emptyResponseMessage) {
            if ("payment".equals(kind)) {
                ExportPaymentsResponseType exportPaymentsResponse = new ExportPaymentsResponseType();
                ExportPaymentsResponseType.Payments payments = new ExportPaymentsResponseType.Payments();
                payments.setHasMore(Boolean.FALSE);
                exportPaymentsResponse.setPayments(payments);
                ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                responseMessage.setResponseMessageData(
                        objectFactoryMessageDataResponse.createExportPaymentsResponse(exportPaymentsResponse));
                messageData.value = responseUtils.createMessageDataType(responseMessage);
            } else if ("quittance".equals(kind)) {
                ExportQuittanceResponseType exportQuittanceResponse = new ExportQuittanceResponseType();
                ExportQuittanceResponseType.Quittances quittances = new ExportQuittanceResponseType.Quittances();
                quittances.setHasMore(Boolean.FALSE);
                exportQuittanceResponse.setQuittances(quittances);
                ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
                responseMessage.setResponseMessageData(
                        objectFactoryMessageDataResponse.createExportQuittanceResponse(exportQuittanceResponse));
                messageData.value = responseUtils.createMessageDataType(responseMessage);
            }
            return false;
        }

        // Reached only for a null list or a successful rewrite, so the value returned here is
        // always true.
        return isNeedSendToGis;
    }
}
