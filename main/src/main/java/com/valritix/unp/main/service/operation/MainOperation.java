/*
 * Routes one incoming SOAP request to the handler for its payload type and leaves a response in
 * the holders. process unwraps the request from the first app-data element, calls processImpl, and
 * turns any exception that escapes into an error ticket. processImpl resolves the sender's
 * provider settings, checks operation permissions and picks a branch by the payload's class. For
 * acknowledgment, certificate import and charge creation it may forward the raw message to the
 * external service instead of handling it locally. Raw request sources are read from the web
 * service message context under fixed keys, so whatever stores them there must run before this
 * class.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.fenronia.FenroNiaConstants;
import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.model.Charges;
import com.valritix.unp.main.service.db.bean.SenderBean;
import com.valritix.unp.main.service.exception.SenderNotActiveException;
import com.valritix.unp.main.service.exception.SenderNotDeterminedException;
import com.valritix.unp.main.service.exception.SenderNotExistsException;
import com.valritix.unp.main.service.exception.SenderWrongOrgTypeException;
import com.valritix.unp.main.service.fenronia.FenroNiaServiceUtil;
import com.valritix.unp.main.service.util.ErrorBean;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Node;

import ru.gosuslugi.smev.rev120315.AppDataType;
import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.gosuslugi.smev.rev120315.MessageType;
import ru.gosuslugi.smev.rev120315.OrgExternalType;
import ru.roskazna.fenronia.xsd._116.chargecreationrequest.ChargeCreationRequestType;
import ru.roskazna.fenronia.xsd._116.doacknowledgment.DoAcknowledgmentRequestType;
import ru.roskazna.fenronia.xsd._116.message.RequestMessageType;
import ru.roskazna.fenronia.xsd._116.messagedata.ImportCatalogRequest;
import ru.roskazna.fenronia.xsd._116.packagestatusrequest.PackageStatusRequestType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;
import ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType;
import ru.roskazna.fenronia.xsd._116.selfadministration.ImportCertificateRequestType;

/**
 * Главный класс, который регулирует обработку запроса
 */
@Component
public class MainOperation extends CommonOperation {

    /**
     * One handler per payload type. processImpl calls at most one of them per request, except that
     * the charges, payments and incomes import handlers can all run for a single
     * ImportRequestType.
     */
    @Autowired
    private ImportChargesOperation importChargesOperation;
    @Autowired
    private ImportPaymentsOperation importPaymentsOperation;
    @Autowired
    private ImportIncomesOperation importIncomesOperation;
    @Autowired
    private ImportCatalogOperation importCatalogOperation;
    @Autowired
    private ImportCertificateOperation importCertificateOperation;
    @Autowired
    private PackageStatusOperation packageStatusOperation;
    @Autowired
    private ChargeCreationOperation chargeCreationOperation;
    @Autowired
    private DoAcknowledgmentOperation doAcknowledgmentOperation;
    @Autowired
    private ExportOperation exportOperation;
    @Autowired(required = false)
    private FenroNiaServiceUtil fenroNiaServiceUtil;
    /**
     * Used only in the acknowledgment branch, to look up a charge by its bill id and read its
     * duplicate flag.
     */
    @Autowired
    private ChargesDao chargesDao;


    /**
     * Entry point for a request. It delegates all work to processImpl and guarantees that
     * messageData ends up holding an error ticket when an exception escapes.
     */
    public void process(Holder<MessageType> message, Holder<MessageDataType> messageData, WebServiceContext context) {
        MessageDataType messageDataValue = messageData.value;
        AppDataType appData = messageDataValue.getAppData();
        List<Object> any = appData.getAny();
        // Only the first element of the app data is read, and it must be a JAXBElement wrapping a
        // RequestMessageType. These casts run outside the try block, so a failure here reaches the
        // caller without a ticket.
        JAXBElement jaxbElement = (JAXBElement) any.get(0);
        RequestMessageType requestMessage = (RequestMessageType) jaxbElement.getValue();
        // The id is taken before the try block so that both catch blocks can echo it in their
        // ticket.
        String rqId = requestMessage.getId();

        try {
            processImpl(message, messageData, context, requestMessage);
        } catch (UnexpectedRollbackException ex) {
            // This catch must come before the generic Exception catch, because
            // UnexpectedRollbackException is a subclass of it. A forced rollback is reported with
            // the TX_TIMEOUT_EXCEPTION code instead of the system-error code.
            logger.error(ex.getMessage(), ex);
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.TX_TIMEOUT_EXCEPTION.getExternalCode(),
                            ErrorBean.TX_TIMEOUT_EXCEPTION.getText(),
                            null
                    ),
                    rqId);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Any other failure, including anything processImpl does not catch itself, replaces
            // messageData with a SYSTEM_EXCEPTION ticket, overwriting whatever a handler had
            // already written.
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.SYSTEM_EXCEPTION.getExternalCode(),
                            ErrorBean.SYSTEM_EXCEPTION.getText(),
                            null
                    ),
                    rqId);
        }
    }

    /**
     * Метод, через который производится обработка запроса
     *
     * @param message       - данные сообщения
     * @param messageData   - данные запроса
     * @param context       - контекст обработчика веб-сервисов
     * @param requestMessage - десериализованный запрос
     */
    @Transactional
    public void processImpl(Holder<MessageType> message, Holder<MessageDataType> messageData, WebServiceContext context, RequestMessageType requestMessage) {

        MessageType messageValue = message.value;
        String rqId = requestMessage.getId();
        XMLGregorianCalendar reqDate = requestMessage.getTimestamp();

        Object operationType = requestMessage.getRequestMessageData().getValue();
        OrgExternalType sender = messageValue.getSender();
        String senderCode = sender.getCode();
        String senderName = sender.getName();
        String senderIdentifier = requestMessage.getSenderIdentifier();
        String senderRole = requestMessage.getSenderRole();

        // The response header is built from the incoming sender's code and name before any
        // dispatch. Error tickets written later therefore go out with this header too.
        message.value = responseUtils.createMessageType(senderCode, senderName);

        try {
            // The sender lookup runs before the payload type is inspected, so its sender
            // exceptions apply to every operation.
            SenderBean senderBean = bsCpProvidersService.getSender(senderIdentifier);
            // When a BS provider is present, its settings win and the CP provider is not
            // consulted. For example, a bean with both providers yields the BS provider's ebppId,
            // sender id, role and duplicate flag.
            String ebppId = senderBean.getBsProvider() != null ? senderBean.getBsProvider().getEbppId() : senderBean.getCpProvider().getEbppId();
            String fenroNiaSenderIdentifier = senderBean.getBsProvider() != null ? senderBean.getBsProvider().getUnifoSenderId() : senderBean.getCpProvider().getUnifoSenderId();
            String fenroNiaSenderRole = senderBean.getBsProvider() != null ? senderBean.getBsProvider().getUnifoSenderRole() : senderBean.getCpProvider().getUnifoSenderRole();
            // When the provider is not flagged duplicate, isNeedSendingToFenroNia is always false,
            // and the three forwarding branches handle the request locally.
            boolean isDuplicate = senderBean.getBsProvider() != null ? senderBean.getBsProvider().getIsDuplicate() : senderBean.getCpProvider().getIsDuplicate();

            // These are left unassigned here. Each branch that reads them assigns them first, and
            // the other branches never touch them.
            boolean isFenroNiaRequest;
            boolean isNeedSendingToFenroNia;
            if (operationType instanceof ImportRequestType) {
                //Импорт начислений

                @SuppressWarnings("unchecked") List chargesSrcLinkedList = (List) context.getMessageContext().get("CHARGES_SRC");
                // The raw envelope string is shared by all three import sub-steps below.
                String fullRequest = (String) context.getMessageContext().get("ENVELOPE_SRC");
                // The three imports are independent and each runs only when its list in the
                // message context is non-empty. A request carrying charges and incomes but no
                // payments runs the charges import, then the incomes import.
                if (!CollectionUtils.isEmpty(chargesSrcLinkedList)) {
                    importChargesOperation.process(senderCode, senderIdentifier, senderRole, messageData, (ImportRequestType) operationType,
                            chargesSrcLinkedList, rqId, fullRequest
                    );
                }

                //Импорт платежей

                @SuppressWarnings("unchecked") List paymentsSrcLinkedList = (List) context.getMessageContext().get("PAYMENTS_SRC");
                if (!CollectionUtils.isEmpty(paymentsSrcLinkedList)) {
                    importPaymentsOperation.process(senderCode, senderIdentifier, senderRole, messageData, (ImportRequestType) operationType,
                            paymentsSrcLinkedList, rqId, fullRequest
                    );
                }
                //Импорт поступлений
                @SuppressWarnings("unchecked") List incomesSrcLinkedList = (List) context.getMessageContext().get("INCOMES_SRC");
                if (!CollectionUtils.isEmpty(incomesSrcLinkedList)) {
                    // In this branch, only the incomes import gets a permission check from this
                    // method, and that check runs before its handler.
                    bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole, FenroNiaConstants.AvailableOperations.IMPINCM);

                    importIncomesOperation.process(senderCode, senderIdentifier, senderRole, messageData, (ImportRequestType) operationType,
                            incomesSrcLinkedList, rqId, fullRequest
                    );
                }
            } else if (operationType instanceof PackageStatusRequestType) {
                //Запрос статуса пакета по идентификатору пакета

                bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole, FenroNiaConstants.AvailableOperations.PKGST);

                // The package status handler gets neither the sender identifier nor the role, only
                // the sender code.
                packageStatusOperation.process(senderCode, messageData, (PackageStatusRequestType) operationType, rqId);
            } else if (operationType instanceof DataRequest) {
                //Экспорт данных

                exportOperation.process(senderCode, senderIdentifier, senderRole, messageData, (DataRequest) operationType, rqId, reqDate, context.getMessageContext());
            } else if (operationType instanceof DoAcknowledgmentRequestType) {
                //Квитирование
                isFenroNiaRequest = false;

                // This bill id decides both which permission is checked and whether the request
                // counts as one for the external service.
                String billId = ((DoAcknowledgmentRequestType) operationType).getSupplierBillID();
                // The literal bill id "ChargeNotLoaded" requires the DOSPMT permission. It always
                // counts as an external request, and no charge lookup is done for it.
                if ("ChargeNotLoaded".equals(((DoAcknowledgmentRequestType) operationType).getSupplierBillID())) {
                    bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole, FenroNiaConstants.AvailableOperations.DOSPMT);
                    isFenroNiaRequest = true;
                } else {
                    bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole, FenroNiaConstants.AvailableOperations.FRCDQT);

                    // Any other bill id requires FRCDQT and is looked up locally. A missing charge
                    // counts as external, and an existing charge counts as external only when its
                    // own duplicate flag is set.
                    Charges charge = chargesDao.getByBillId(billId);
                    if (charge != null) {
                        if (charge.isIsDuplicate()) {
                            isFenroNiaRequest = true;
                        } else {
                            isFenroNiaRequest = false;
                        }
                    } else {
                        isFenroNiaRequest = true;
                    }
                }


                // Forwarding needs both flags. For example, a duplicate provider acknowledging an
                // existing non-duplicate charge gets false here and is handled by
                // doAcknowledgmentOperation.
                isNeedSendingToFenroNia = isDuplicate && isFenroNiaRequest;
                // Forwarding needs both the external sender identifier and role. If either is
                // blank, the request is answered with GIS_GMP_SENDER_ID_EMPTY and nothing is sent.
                if (isNeedSendingToFenroNia && (StringUtils.isBlank(fenroNiaSenderIdentifier) || StringUtils.isBlank(fenroNiaSenderRole))) {

                    logger.error("Provider with ebppId='{}' have not GIS GMP senderIdentifier or role", ebppId);
                    messageData.value = responseUtils.createMessageDataType(
                            responseUtils.createTicket(ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getExternalCode(),
                                    ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getText(),
                                    null
                            ),
                            rqId);
                    // Returning here leaves the GIS_GMP_SENDER_ID_EMPTY ticket as the response
                    // without invoking any handler.
                    return;

                } else if (isNeedSendingToFenroNia) {
                    // The raw MESSAGE_DATA_SRC node from the message context is forwarded, not the
                    // deserialized request. fenroNiaServiceUtil is wired with required = false, so
                    // this path relies on that bean being present.
                    fenroNiaServiceUtil.sendHttpMessage( (Node) context.getMessageContext().get("MESSAGE_DATA_SRC"),
                            fenroNiaSenderIdentifier, fenroNiaSenderRole, messageData, rqId,
                            FenroNiaServiceUtil.Operations.DoAcknowledgmentRequestType.name(), senderBean, ebppId);
                } else {
                    // Local path, taken when the provider is not a duplicate or the bill is known
                    // locally as non-duplicate.
                    doAcknowledgmentOperation.process(senderCode, senderIdentifier, messageData, (DoAcknowledgmentRequestType) operationType, rqId);
                }
            } else if (operationType instanceof ImportCatalogRequest) {
                //Импорт каталога

                bsCpProvidersService.getSender(senderIdentifier);
                // Importing a catalog requires the IMPCATALOG permission, checked before the
                // handler runs.
                bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole, FenroNiaConstants.AvailableOperations.IMPCATALOG);

                // The handler receives both the full envelope and the separately captured catalog
                // source string from the message context.
                importCatalogOperation.process(senderCode, senderIdentifier, messageData,
                        (ImportCatalogRequest) operationType, rqId, reqDate, (String) context.getMessageContext().get("ENVELOPE_SRC"),
                        (String) context.getMessageContext().get("IMPORT_CATALOG_SRC"));
            } else if (operationType instanceof ImportCertificateRequestType) {
                //Импорт сертификата
                bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole, FenroNiaConstants.AvailableOperations.IMPCRT);

                // A request id starting with "I" marks the request as local. For example, a
                // duplicate provider sending "I42" is handled by importCertificateOperation, while
                // the same provider sending "A42" is forwarded. StringUtils.startsWith returns
                // false for a null id, so a null id counts as external.
                isFenroNiaRequest = !StringUtils.startsWith(rqId, "I");
                isNeedSendingToFenroNia = isDuplicate && isFenroNiaRequest;
                if (isNeedSendingToFenroNia && (StringUtils.isBlank(fenroNiaSenderIdentifier) || StringUtils.isBlank(fenroNiaSenderRole))) {

                    logger.error("Provider with ebppId='{}' have not GIS GMP senderIdentifier or role", ebppId);
                    messageData.value = responseUtils.createMessageDataType(
                            responseUtils.createTicket(ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getExternalCode(),
                                    ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getText(),
                                    null
                            ),
                            rqId);
                    return;

                } else if (isNeedSendingToFenroNia) {
                    // This forwards the raw node in the same way as the acknowledgment branch, but
                    // tags it with the certificate operation name.
                    fenroNiaServiceUtil.sendHttpMessage( (Node) context.getMessageContext().get("MESSAGE_DATA_SRC"),
                            fenroNiaSenderIdentifier, fenroNiaSenderRole, messageData, rqId,
                            FenroNiaServiceUtil.Operations.ImportCertificateRequestType.name(), senderBean, ebppId);
                } else {
                    // Local certificate import, which receives only the sender code and the
                    // deserialized request.
                    importCertificateOperation.process(senderCode, messageData, (ImportCertificateRequestType) operationType, rqId);
                }
            } else if (operationType instanceof ChargeCreationRequestType) {
                //Создание начисления

                bsCpProvidersService.checkSenderWithRbac(senderIdentifier, senderRole, FenroNiaConstants.AvailableOperations.CRCHRG);

                // Uses the same id-prefix rule as certificate import: ids starting with "I" stay
                // local, and others are forwarded when the provider is a duplicate.
                isFenroNiaRequest = !StringUtils.startsWith(rqId, "I");
                isNeedSendingToFenroNia = isDuplicate && isFenroNiaRequest;
                if (isNeedSendingToFenroNia && (StringUtils.isBlank(fenroNiaSenderIdentifier) || StringUtils.isBlank(fenroNiaSenderRole))) {

                    logger.error("Provider with ebppId='{}' have not GIS GMP senderIdentifier or role", ebppId);
                    messageData.value = responseUtils.createMessageDataType(
                            responseUtils.createTicket(ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getExternalCode(),
                                    ErrorBean.GIS_GMP_SENDER_ID_EMPTY.getText(),
                                    null
                            ),
                            rqId);
                    return;

                } else if (isNeedSendingToFenroNia) {
                    // The charge creation request is forwarded under its own operation name,
                    // together with the resolved sender bean and ebppId.
                    fenroNiaServiceUtil.sendHttpMessage( (Node) context.getMessageContext().get("MESSAGE_DATA_SRC"),
                            fenroNiaSenderIdentifier, fenroNiaSenderRole, messageData, rqId,
                            FenroNiaServiceUtil.Operations.ChargeCreationRequestType.name(), senderBean, ebppId);
                } else {
                    // Local charge creation, taken when the id starts with "I" or the provider is
                    // not a duplicate.
                    chargeCreationOperation.process(senderCode, senderIdentifier, messageData, (ChargeCreationRequestType) operationType, rqId);
                }
            }
        } catch (SenderNotExistsException e) {
            // Each of the four sender exceptions maps to its own UNP ticket code, and every ticket
            // carries the same request id. Any other exception propagates to process, which turns
            // it into a system error ticket.
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.UNP21.getExternalCode(),
                            ErrorBean.UNP21.getText(),
                            null
                    ),
                    rqId);
        } catch (SenderNotActiveException e) {
            // An inactive sender is answered with the UNP24 ticket.
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.UNP24.getExternalCode(),
                            ErrorBean.UNP24.getText(),
                            null
                    ),
                    rqId);
        } catch (SenderNotDeterminedException e) {
            // A sender that could not be determined is answered with the UNP25 ticket.
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.UNP25.getExternalCode(),
                            ErrorBean.UNP25.getText(),
                            null
                    ),
                    rqId);
        } catch (SenderWrongOrgTypeException e) {
            // A sender with the wrong organisation type is answered with the UNP30 ticket.
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.UNP30.getExternalCode(),
                            ErrorBean.UNP30.getText(),
                            null
                    ),
                    rqId);
        }
    }


}
