/*
 * Pulls payments or quittances page by page from a remote SOAP service through a CXF client and
 * stores them through the DAOs. doExport builds one request template and then loops: each pass
 * sets paging, a fresh timestamp and a fresh id, sends the template inside an envelope built from
 * the configured sender and recipient properties, and branches on the response type. Payment
 * entries are unmarshalled from embedded XML and saved or updated as Payments rows. Quittance
 * entries link an existing charge to an optional payment as PaymentsToCharge rows. Both parsers
 * log and swallow their own errors, while ticket or unrecognised responses abort the export with a
 * RuntimeException.
 */
package com.valritix.unp.quartz.period.fenronia;

import com.valritix.unp.common.util.DateUtils;
import com.valritix.unp.common.util.JAXBUtil;
import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.PaymentsDao;
import com.valritix.unp.dbaccess.dao.PaymentsToChargeDao;
import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.Charges;
import com.valritix.unp.dbaccess.model.CurrenciesCodes;
import com.valritix.unp.dbaccess.model.Payments;
import com.valritix.unp.dbaccess.model.PaymentsToCharge;

import fenronia.ru.gosuslugi.smev.rev120315.AppDataType;
import fenronia.ru.gosuslugi.smev.rev120315.MessageDataType;
import fenronia.ru.gosuslugi.smev.rev120315.MessageType;
import fenronia.ru.gosuslugi.smev.rev120315.OrgExternalType;
import fenronia.ru.gosuslugi.smev.rev120315.StatusType;
import fenronia.ru.gosuslugi.smev.rev120315.TypeCodeType;
import fenronia.ru.roskazna.fenronia._02000000.smevgisgmpservice.SmevFENRONIAService;
import fenronia.ru.roskazna.fenronia.xsd._116.errinfo.ResultInfo;
import fenronia.ru.roskazna.fenronia.xsd._116.exportpaymentsresponse.ExportPaymentsResponseType;
import fenronia.ru.roskazna.fenronia.xsd._116.exportquittanceresponse.ExportQuittanceResponseType;
import fenronia.ru.roskazna.fenronia.xsd._116.message.RequestMessageType;
import fenronia.ru.roskazna.fenronia.xsd._116.messagedata.ObjectFactory;
import fenronia.ru.roskazna.fenronia.xsd._116.organization.AccountType;
import fenronia.ru.roskazna.fenronia.xsd._116.organization.BankType;
import fenronia.ru.roskazna.fenronia.xsd._116.paymentinfo.PaymentIdentificationDataType;
import fenronia.ru.roskazna.fenronia.xsd._116.paymentinfo.PaymentType;
import fenronia.ru.roskazna.fenronia.xsd._116.paymentinfo.ResponsePaymentIdentificationDataType;
import fenronia.ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;
import fenronia.ru.roskazna.fenronia.xsd._116.ticket.TicketType;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBElement;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.xml.sax.SAXException;

/**
 * Сервис обмена с ГИС ГМП
 */
@Component
public class FenroNiaService {

    /**
     * The static parse methods also log through this instance field, reaching it via the service
     * argument.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Sender code and name fill the envelope sender in createMessageType, which is rebuilt for
     * every page request.
     */
    @Value("${rnip.fenronia.service.sender.code}")
    public String FENRONIA_SENDER_CODE;

    @Value("${rnip.fenronia.service.sender.name}")
    public String FENRONIA_SENDER_NAME;

    /**
     * Recipient code and name fill the envelope recipient the same way.
     */
    @Value("${rnip.fenronia.service.recipient.code}")
    public String FENRONIA_RECIPIENT_CODE;

    @Value("${rnip.fenronia.service.recipient.name}")
    public String FENRONIA_RECIPIENT_NAME;

    @Value("${rnip.fenronia.service.service.name}")
    public String FENRONIA_SERVICE_NAME;

    @Value("${rnip.fenronia.service.exchange.type}")
    public String FENRONIA_MESSAGE_EXCHANGE_TYPE;

    /**
     * Must equal a TypeCodeType constant name exactly, because createMessageType passes it to
     * valueOf, which throws IllegalArgumentException on a mismatch.
     */
    @Value("${rnip.fenronia.service.type.code}")
    public String FENRONIA_MESSAGE_TYPE_CODE;

    /**
     * Must equal a StatusType constant name exactly, because valueOf throws
     * IllegalArgumentException otherwise.
     */
    @Value("${rnip.fenronia.service.status}")
    public String FENRONIA_MESSAGE_STATUS;

    /**
     * Milliseconds; applied to the client's HTTP policy once, in init.
     */
    @Value("${rnip.fenronia.service.receive.timeout.milliseconds}")
    public int fenroniaServiceReceiveTimeout;

    @Value("${rnip.fenronia.service.connection.timeout.milliseconds}")
    public int fenroniaServiceConnectionTimeout;

    /**
     * Key under which doExport stores the job guid in the client request context, where code
     * reading that context can find it.
     */
    public static final String GIS_GMP_JOB_GUID = "GIS_GMP_JOB_GUID";

    /**
     * Shared factory that wraps a DataRequest into the export request element.
     */
    private static final ObjectFactory MESSAGE_DATA_FACTORY = new ObjectFactory();

    @Autowired
    private PaymentsDao paymentsDao;

    @Autowired
    private ChargesDao chargesDao;

    @Autowired
    private BsProvidersDao bsProvidersDao;

    @Autowired
    private PaymentsToChargeDao paymentsToChargeDao;

    @Autowired
    private JAXBUtil jaxbUtil;

    /**
     * A single proxy bean, so its request context and conduit settings apply to every call made
     * through it.
     */
    @Autowired
    @Qualifier("fenroNiaNotJaxbServiceClient")
    protected SmevFENRONIAService fenroNiaNotJaxbServiceClient;

    /**
     * Runs once after injection. It reaches the HTTP conduit behind the proxy and installs a new
     * client policy carrying the configured receive and connection timeouts.
     */
    @PostConstruct
    private void init() throws SAXException {
        // ClientProxy unwraps the JAX-WS proxy to the CXF client, which owns the conduit.
        final Client fenroNiaNotJaxbServiceClientC = ClientProxy.getClient(fenroNiaNotJaxbServiceClient);
        final HTTPConduit fenroNiaNotJaxbServiceHttp = (HTTPConduit) fenroNiaNotJaxbServiceClientC.getConduit();
        HTTPClientPolicy fenroNiaNotJaxbServiceHttpClientPolicy = new HTTPClientPolicy();
        fenroNiaNotJaxbServiceHttpClientPolicy.setReceiveTimeout(fenroniaServiceReceiveTimeout);
        fenroNiaNotJaxbServiceHttpClientPolicy.setConnectionTimeout(fenroniaServiceConnectionTimeout);
        // Replaces whatever client policy the conduit held before, so only these two timeouts come
        // from this class.
        fenroNiaNotJaxbServiceHttp.setClient(fenroNiaNotJaxbServiceHttpClientPolicy);
    }

    /**
     * Постранично выгружает из ГИС ГМП платежи или квитанции и сохраняет их.
     */
    public void doExport(final String jobGuid, final String senderId, final String senderRole,
                         String originatorId, Date startDate, Date endDate, String type) {

        // The proxy also implements BindingProvider, which exposes the per-client request context.
        final BindingProvider fenroniaBindingProvider = (BindingProvider) fenroNiaNotJaxbServiceClient;
        final Map<String, Object> requestContext = fenroniaBindingProvider.getRequestContext();
        // The guid stays in the context after the call until the next doExport overwrites it.
        requestContext.put(GIS_GMP_JOB_GUID, jobGuid);

        // Built once and reused for every page; only paging, timestamp and id change between
        // iterations.
        final MessageDataType messageTemplate = getExportMessageDataType(senderId, senderRole,
                originatorId, type, startDate, endDate);
        // The loop runs until a response reports no more data. pageLength 0 means the page size is
        // not yet known.
        boolean isHasMore = true;
        int pageNumber = 1;
        int pageLength = 0;
        while (isHasMore) {
            // The first request carries no Paging element. Later requests ask for pageNumber with
            // the size learned earlier; for example, if page 1 returns 100 items with hasMore set,
            // the next request asks for page 2 with length 100.
            if (pageNumber != 1) {
                DataRequest exportDataRequest = (DataRequest) messageTemplate.getAppData().getRequestMessage()
                        .getRequestMessageData().getValue();
                DataRequest.Paging paging = new DataRequest.Paging();
                paging.setPageLength(pageLength);
                paging.setPageNumber(pageNumber);
                exportDataRequest.setPaging(paging);
            } else {
                DataRequest exportDataRequest = (DataRequest) messageTemplate.getAppData().getRequestMessage()
                        .getRequestMessageData().getValue();
                exportDataRequest.setPaging(null);
            }
            // A new timestamp and a new "G_" plus random UUID id are set for each page, so no two
            // page requests share an id.
            messageTemplate.getAppData().getRequestMessage().setTimestamp(DateUtils.toXMLCalendar(new Date()));
            messageTemplate.getAppData().getRequestMessage().setId("G_" + UUID.randomUUID().toString());
            Holder<MessageDataType> messageDataTypeHolder = new Holder<>(messageTemplate);
            // The envelope is rebuilt per call. The holder's value after the call is read as the
            // response, not the template.
            fenroNiaNotJaxbServiceClient.fenroniaTransferMsg(createMessageType(), messageDataTypeHolder);
            final MessageDataType processedMessageTemplate = messageDataTypeHolder.value;
            final JAXBElement<?> exportDataResponse = processedMessageTemplate.getAppData()
                    .getResponseMessage()
                    .getResponseMessageData();
            // Payment and quittance export responses are processed; a ticket or anything else ends
            // the export with an exception.
            if ((exportDataResponse != null) &&
                    ((exportDataResponse.getValue() instanceof ExportPaymentsResponseType) ||
                            (exportDataResponse.getValue() instanceof ExportQuittanceResponseType))) {
                if (exportDataResponse.getValue() instanceof ExportPaymentsResponseType) {
                    ExportPaymentsResponseType response = (ExportPaymentsResponseType) exportDataResponse.getValue();
                    // When false, this page's entries are still processed and then the loop ends.
                    isHasMore = response.getPayments().isHasMore();
                    if (isHasMore) {
                        // pageLength is fixed by the first page that both has more data and
                        // contains items; if such a page is empty, the size stays 0 until a later
                        // non-empty one.
                        if ((pageLength == 0) && !CollectionUtils.isEmpty(response.getPayments().getPaymentInfo())) {
                            pageLength = response.getPayments().getPaymentInfo().size();
                        }
                        pageNumber++;
                    }
                    final List<ExportPaymentsResponseType.Payments.PaymentInfo> responsePayments =
                            response.getPayments().getPaymentInfo();
                    if (!CollectionUtils.isEmpty(responsePayments)) {
                        for (ExportPaymentsResponseType.Payments.PaymentInfo paymentInfo : responsePayments) {
                            //Обрабатываем каждый платеж в отдельной транзакции.
                            try {
                                // parsePaymentBody already catches Exception internally, so this
                                // catch only sees failures raised outside it.
                                parsePayment(paymentInfo);
                            } catch (Exception ex) {
                                log.warn("[db errror] Игнорируем ошибку загрузки платежа.", ex);
                            }
                        }
                    }
                } else {
                    ExportQuittanceResponseType response = (ExportQuittanceResponseType) exportDataResponse.getValue();
                    // Same paging logic as for payments, driven by the quittance list.
                    isHasMore = response.getQuittances().isHasMore();
                    if (isHasMore) {
                        if ((pageLength == 0) && !CollectionUtils.isEmpty(response.getQuittances().getQuittance())) {
                            pageLength = response.getQuittances().getQuittance().size();
                        }
                        pageNumber++;
                    }
                    final List<ExportQuittanceResponseType.Quittances.Quittance> responseQuittances =
                            response.getQuittances().getQuittance();
                    if (!CollectionUtils.isEmpty(responseQuittances)) {
                        for (ExportQuittanceResponseType.Quittances.Quittance quittance : responseQuittances) {
                            // No try here because parseQuittanceBody catches and logs its own
                            // exceptions.
                            parseQuittance(quittance);
                        }
                    }
                }
            } else if ((exportDataResponse != null) && (exportDataResponse.getValue() instanceof TicketType)) {
                TicketType ticket = (TicketType) exportDataResponse.getValue();
                final ResultInfo requestProcessResult = ticket.getRequestProcessResult();
                if (requestProcessResult != null) {
                    // Includes the service's result code and description when the ticket carries a
                    // process result.
                    throw new RuntimeException("Ошибка при выгрузке сущностей из ГИС ГМП, код '"
                            + requestProcessResult.getResultCode() + "', описание '"
                            + requestProcessResult.getResultDescription() + "'.");
                } else {
                    throw new RuntimeException("RequestProcessResult empty.");
                }
            } else {
                // Also reached when the response element is null.
                throw new RuntimeException("ExportPaymentsResponse or ExportQuittanceResponse empty.");
            }
        }
    }

    /**
     * Delegates to the static body, passing this instance so the body can use the DAOs and the
     * logger.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = {Exception.class})
    private void parseQuittance(ExportQuittanceResponseType.Quittances.Quittance quittance) {
        parseQuittanceBody(this, quittance);
    }


    /**
     * Delegates to the static payment body in the same way.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = {Exception.class})
    private void parsePayment(ExportPaymentsResponseType.Payments.PaymentInfo paymentInfo) {
        parsePaymentBody(this, paymentInfo);
    }

    /**
     * Формируем шаблон запроса экспорта из ГИС ГМП
     */
    private MessageDataType getExportMessageDataType(final String senderId, final String senderRole,
                                                     final String originatorId, final String kind, Date dateStart, Date dateEnd) {
        // Nesting is MessageDataType, then AppData, then RequestMessage, then the export request
        // element wrapping the DataRequest and its filter conditions.
        MessageDataType messageData = new MessageDataType();
        AppDataType appData = new AppDataType();
        messageData.setAppData(appData);
        RequestMessageType requestMessage = createEmptyRequestMessage(senderId, senderRole);
        DataRequest dataRequest = new DataRequest();

        DataRequest.Filter filter = new DataRequest.Filter();
        dataRequest.setFilter(filter);

        DataRequest.Filter.Conditions condition = new DataRequest.Filter.Conditions();
        filter.setConditions(condition);

        // The timeslot is added only when both dates are given; a single date is ignored, leaving
        // no date filter.
        if ((dateStart != null) && (dateEnd != null)) {
            DataRequest.Filter.Conditions.Timeslot timeInterval = new DataRequest.Filter.Conditions.Timeslot();

            timeInterval.setStartDate(DateUtils.toXMLCalendar(dateStart));
            timeInterval.setEndDate(DateUtils.toXMLCalendar(dateEnd));
            condition.setTimeslot(timeInterval);
        }

        // A blank originatorId leaves the originator field unset.
        if (StringUtils.isNotBlank(originatorId)) {
            dataRequest.setOriginatorID(originatorId);
        }
        // The kind comes from doExport's type argument unchanged.
        dataRequest.setKind(kind);
        requestMessage.setRequestMessageData(MESSAGE_DATA_FACTORY.createExportRequest(dataRequest));
        appData.setRequestMessage(requestMessage);
        return messageData;
    }

    /**
     * Инициализация запроса
     */
    public RequestMessageType createEmptyRequestMessage(final String senderId, final String senderRole) {
        // doExport overwrites this timestamp and id before every send, so these values matter only
        // to other callers.
        RequestMessageType requestMessage = new RequestMessageType();
        requestMessage.setTimestamp(DateUtils.toXMLCalendar(new Date()));
        requestMessage.setSenderIdentifier(senderId);
        // A blank role leaves SenderRole unset.
        if (StringUtils.isNotBlank(senderRole)) {
            requestMessage.setSenderRole(senderRole);
        }
        requestMessage.setId("G_" + UUID.randomUUID().toString());
        return requestMessage;
    }

    /**
     * Creates a new envelope on each call, dated now, from the injected configuration strings.
     */
    private Holder<MessageType> createMessageType() {
        MessageType message = new MessageType();

        OrgExternalType sender = new OrgExternalType();
        sender.setCode(FENRONIA_SENDER_CODE);
        sender.setName(FENRONIA_SENDER_NAME);
        message.setSender(sender);

        OrgExternalType recipient = new OrgExternalType();
        recipient.setCode(FENRONIA_RECIPIENT_CODE);
        recipient.setName(FENRONIA_RECIPIENT_NAME);
        message.setRecipient(recipient);

        message.setServiceName(FENRONIA_SERVICE_NAME);
        message.setTypeCode(TypeCodeType.valueOf(FENRONIA_MESSAGE_TYPE_CODE));
        message.setStatus(StatusType.valueOf(FENRONIA_MESSAGE_STATUS));
        message.setDate(DateUtils.toXMLCalendar(new Date()));
        message.setExchangeType(FENRONIA_MESSAGE_EXCHANGE_TYPE);
        return new Holder<>(message);
    }

    /**
     * Links a quittance to its charge and, when present, its payment. It skips the quittance when
     * the charge or payment is not found, or when the stored link is newer, and otherwise inserts
     * or updates one PaymentsToCharge row. Any exception is logged and swallowed.
     */
    final static void parseQuittanceBody(FenroNiaService service, ExportQuittanceResponseType.Quittances.Quittance quittance) {
        try {
            final ResponsePaymentIdentificationDataType paymentIdentificationData =
                    quittance.getPaymentIdentificationData();
            // uip is the payment system identifier and uin is the supplier bill id; both key the
            // lookups below.
            final String uip = paymentIdentificationData.getSystemIdentifier();
            final String uin = quittance.getSupplierBillID();
            final Date creationDate = DateUtils.toDate(quittance.getCreationDate());
            // Only charges looked up with duplication true are considered; when none matches, the
            // quittance is dropped without a log entry.
            final Charges charge = service.chargesDao.getByBillIdAndDuplication(uin, true);
            if (charge == null) {
                return;
            }
            Payments payment = null;
            // For the literal "PaymentNotLoaded", no payment lookup is done and the link is stored
            // with a null payment.
            if (!"PaymentNotLoaded".equals(uip)) {
                payment = service.paymentsDao.getUniqueByUipPeriodical(uip);
                if (payment == null) {
                    return;
                }
            }
            // A null payment guid is passed when no payment applies, so the lookup then matches on
            // the charge alone together with that null.
            PaymentsToCharge payToChargeDb = service.paymentsToChargeDao
                    .getLastByUinAndUip(charge.getGuid(), payment == null ? null : payment.getGuid());
            boolean isNew = false;
            if (payToChargeDb == null) {
                isNew = true;
                payToChargeDb = new PaymentsToCharge();
                payToChargeDb.setGuid(UUID.randomUUID().toString());
            } else if (creationDate.compareTo(payToChargeDb.getCreationDate()) < 0) {
                return;
            }
            payToChargeDb.setCreationDate(creationDate);
            // A non-numeric bill status throws NumberFormatException, which the catch below logs.
            payToChargeDb.setStatus(Integer.valueOf(quittance.getBillStatus()));
            payToChargeDb.setCharges(charge);
            payToChargeDb.setPayments(payment);
            payToChargeDb.setBalance(quittance.getBalance());
            // A null revoked flag counts as not revoked, so the link stays active.
            payToChargeDb.setIsActive(!Boolean.TRUE.equals(quittance.isIsRevoked()));
            payToChargeDb.setChangeDate(new Date());
            // Bill status "4" marks the link not reconcilable; every other status marks it
            // reconcilable.
            if ("4".equals(quittance.getBillStatus())) {
                payToChargeDb.setIsReconcilable(false);
            } else {
                payToChargeDb.setIsReconcilable(true);
            }
            payToChargeDb.setIsPeriodical(true);
            if (isNew) {
                service.paymentsToChargeDao.save(payToChargeDb);
            } else {
                service.paymentsToChargeDao.update(payToChargeDb);
            }
        } catch (Exception e) {
            service.log.warn("Игнорируем ошибку загрузки квитанции.", e);
        }
    }

    /**
     * Decodes the entry's XML payload into a PaymentType, maps it onto a new or existing
     * periodical Payments row keyed by uip, and saves it only when a provider matches the payee's
     * INN and KPP. Any exception is logged with the raw XML and swallowed.
     */
    final static void parsePaymentBody(FenroNiaService service, ExportPaymentsResponseType.Payments.PaymentInfo paymentInfo) {
        // Starts empty so the catch block can log it even if decoding fails.
        String xmlPaymentInfo = "";
        try {
            xmlPaymentInfo = new String(paymentInfo.getPaymentData(), "UTF-8");
            final PaymentType paymentJaxb = service.jaxbUtil.stringToJaxbObject(xmlPaymentInfo, PaymentType.class);
            final PaymentIdentificationDataType paymentIdentificationData = paymentJaxb.getPaymentIdentificationData();
            final BankType paymentBank = paymentIdentificationData.getBank();
            final String uip = paymentIdentificationData.getSystemIdentifier();
            final Date paymentDate = DateUtils.toDate(paymentJaxb.getPaymentDate());
            final Date currentDate = new Date();

            // On an existing row, an older payment date skips the entry, while the same or a newer
            // date overwrites it.
            Payments paymentDb = service.paymentsDao.getUniqueByUipPeriodical(uip);
            boolean isNew = false;
            if (paymentDb == null) {
                isNew = true;
                paymentDb = new Payments();
                paymentDb.setGuid(UUID.randomUUID().toString());
            } else if (paymentDate.before(paymentDb.getPaymentDate())) {
                return;
            }
            paymentDb.setIsPeriodical(true);
            paymentDb.setIsDuplicate(true);
            paymentDb.setIsActive(true);
            paymentDb.setPaymentId(uip);
            // Creation and register dates are reset to now on updates as well, not only on insert.
            paymentDb.setCreationDate(currentDate);
            paymentDb.setRegisterDate(currentDate);
            final String uin = paymentJaxb.getSupplierBillID();
            paymentDb.setSupplierBillNum(uin);
            paymentDb.setPurpose(paymentJaxb.getNarrative());
            paymentDb.setAmount(paymentJaxb.getAmount().longValue());
            paymentDb.setReceiptDate(DateUtils.toDate(paymentJaxb.getReceiptDate()));
            paymentDb.setPaymentDate(paymentDate);
            // Execution date comes from the same source field as the payment date.
            paymentDb.setExecutionDate(DateUtils.toDate(paymentJaxb.getPaymentDate()));
            // A non-numeric change-status meaning throws and ends up in the catch.
            paymentDb.setStatus(Integer.valueOf(paymentJaxb.getChangeStatus().getMeaning()));
            // Bank name and BIK are written only when non-blank, so an update with blank values
            // keeps the stored ones.
            if (paymentBank != null) {
                if (StringUtils.isNotBlank(paymentBank.getName())) {
                    paymentDb.setPaymentBankName(paymentBank.getName());
                }
                if (StringUtils.isNotBlank(paymentBank.getBIK())) {
                    paymentDb.setBikBankPayment(paymentBank.getBIK());
                }
            }
            paymentDb.setKbk(paymentJaxb.getKBK());
            paymentDb.setOkato(paymentJaxb.getOKTMO());
            paymentDb.setCurrenciesCodes(new CurrenciesCodes("RUR"));
            // Keeps the decoded source XML, re-encoded as UTF-8 bytes.
            paymentDb.setSrcDoc(xmlPaymentInfo.getBytes("UTF-8"));
            // For uin "0" no charge lookup is done. For any other uin the lookup result is set
            // even when null, which clears a previous link.
            if (!"0".equals(uin)) {
                final Charges charge = service.chargesDao.getByBillIdAndDuplication(uin, true);
                paymentDb.setCharges(charge);
            }
            paymentDb.setType("1.16");

            // Only the first status name is stored; an empty or null list leaves the field
            // unchanged.
            final List<ExportPaymentsResponseType.Payments.PaymentInfo.PaymentStatus> paymentStatus = paymentInfo.getPaymentStatus();
            if (!CollectionUtils.isEmpty(paymentStatus)) {
                paymentDb.setPaymentStatus(paymentStatus.get(0).getName());
            }
            // A missing payee, payee account or payee bank causes a NullPointerException, which
            // the catch below logs.
            final PaymentType.Payee payee = paymentJaxb.getPayee();
            final AccountType payeeBankAcc = payee.getPayeeBankAcc();
            final BankType payeeBank = payeeBankAcc.getBank();
            paymentDb.setPayeeBankBik(payeeBank.getBIK());
            paymentDb.setAccNum(payeeBankAcc.getAccountNumber());

            final String payeeInn = payee.getPayeeINN();
            final String payeeKpp = payee.getPayeeKPP();
            // Without a matching provider the method returns before save or update, so the payment
            // is not persisted through the DAO.
            final BsProviders bsProvider = service.bsProvidersDao.getByInnAndKpp(payeeInn, payeeKpp);
            if (bsProvider == null) {
                return;
            }
            paymentDb.setBsProvidersBySpBspGuid(bsProvider);
            if (isNew) {
                service.paymentsDao.save(paymentDb);
            } else {
                service.paymentsDao.update(paymentDb);
            }
        } catch (Exception e) {
            // The log message carries the full payment XML so the failing entry can be identified.
            service.log.warn("Игнорируем ошибку загрузки платежа '{" + xmlPaymentInfo + "}'", e);
        }
    }

}
