/*
 * Sends cancellation requests for stored charges to a SOAP service on a cron schedule. doSchedule
 * calls process, which checks a system-property flag and fetches a block of charges from
 * ChargesDao. For each charge it parses the stored XML, sets a cancel change status, wraps the
 * charge in an import request inside an SMEV envelope, and sends it through the CXF client
 * configured once in init. After every attempt, whether it succeeded or not, the charge's
 * auto-cancel counter and last date are updated, and a failure for one charge is logged before the
 * loop moves on.
 */
package com.valritix.unp.quartz.charge.cancel.scheduler;

import com.valritix.unp.common.util.DateUtils;
import com.valritix.unp.common.util.JAXBUtil;
import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.RnpSystemPropertiesDao;
import com.valritix.unp.dbaccess.model.Charges;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.gosuslugi.smev.rev120315.AppDataType;
import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.gosuslugi.smev.rev120315.MessageType;
import ru.gosuslugi.smev.rev120315.OrgExternalType;
import ru.gosuslugi.smev.rev120315.StatusType;
import ru.gosuslugi.smev.rev120315.TypeCodeType;
import ru.roskazna.fenronia._02000000.smevgisgmpservice.SmevFENRONIAService;
import ru.roskazna.fenronia.xsd._116.charge.ChargeType;
import ru.roskazna.fenronia.xsd._116.common.ChangeStatus;
import ru.roskazna.fenronia.xsd._116.message.RequestMessageType;
import ru.roskazna.fenronia.xsd._116.messagedata.ObjectFactory;

@Component
public class MainChargeCancelScheduler {
    private final Logger                         log                          = LoggerFactory.getLogger( this.getClass().getName() );

    @Autowired
    private ChargesDao                           chargesDao;

    @Autowired
    private JAXBUtil                             jaxbUtil;

    /**
     * CXF-generated JAX-WS proxy whose timeouts and endpoint address are set in init, so it must
     * not be called before that has run.
     */
    @Autowired
    private SmevFENRONIAService                    mainServiceClient;

    @Autowired
    private RnpSystemPropertiesDao               rnpSystemPropertiesDao;

    // Размер блока начислений
    @Value( "${ru.megar.scheduled.charge.cancel.block.count}" )
    private int chargeCountBlock;

    // Причина аннулирования начислений
    @Value( "${ru.megar.scheduled.charge.cancel.reason}" )
    private String chargeCancelReason;

    // Кол-во повторных отправок начисления на аннулирование
    @Value( "${ru.megar.scheduled.charge.cancel.repeat.count}" )
    private int chargeCancelRepeatCount;

    // Пауза между повторными отправками начисления на аннулирование
    @Value( "${ru.megar.scheduled.charge.cancel.repeat.delay}" )
    private int chargeCancelRepeatDelay;

    /**
     * Connect and receive limits in milliseconds, copied into the HTTP client policy in init.
     */
    @Value( "${ru.megar.scheduled.charge.rnip.web.service.connection.timeout.milliseconds}" )
    private long rnipConnectTimeoutMillisec;

    @Value( "${ru.megar.scheduled.charge.rnip.web.service.receive.timeout.milliseconds}" )
    private long rnipReceiveTimeoutMillisec;

    @Value( "${ru.megar.scheduled.charge.rnip.service.endpoint.url}" )
    private String rnipServiceEndpointUrl;

    @Value( "${ru.megar.scheduled.charge.rnip.service.smev.sender.code}" )
    private String smevSenderCode;

    @Value( "${ru.megar.scheduled.charge.rnip.service.smev.sender.name}" )
    private String smevSenderName;

    @Value( "${ru.megar.scheduled.charge.rnip.service.smev.recipient.code}" )
    private String smevRecipientCode;

    @Value( "${ru.megar.scheduled.charge.rnip.service.smev.recipient.name}" )
    private String smevRecipientName;

    @Value( "${ru.megar.scheduled.charge.rnip.service.smev.service.name}" )
    private String smevServiceName;

    /**
     * Parsed into enum constants on every send through fromValue, so a value that matches no
     * constant makes each charge's send fail.
     */
    @Value( "${ru.megar.scheduled.charge.rnip.service.smev.type.code}" )
    private String smevTypeCode;

    @Value( "${ru.megar.scheduled.charge.rnip.service.smev.status}" )
    private String smevStatus;

    @Value( "${ru.megar.scheduled.charge.rnip.service.smev.exchange.type}" )
    private String smevExchangeType;

    /**
     * The two factories come from different schema packages: this one creates the ImportRequest
     * element and the message one creates the RequestMessage element; both hold no state and are
     * shared by all runs.
     */
    private static final ObjectFactory MESSAGE_DATA_FACTORY     = new ObjectFactory();
    private static final ru.roskazna.fenronia.xsd._116.message.ObjectFactory MESSAGE_FACTORY = new ru.roskazna.fenronia.xsd._116.message.ObjectFactory();

    @PostConstruct
    private void init() {
        // The proxy is unwrapped to its CXF client to reach the HTTP conduit, where the new policy
        // replaces the conduit's client settings.
        Client mainServiceClientC = ClientProxy.getClient( mainServiceClient );
        HTTPConduit mainServiceHttp = (HTTPConduit) mainServiceClientC.getConduit();

        HTTPClientPolicy mainServiceHttpClientPolicy = new HTTPClientPolicy();
        mainServiceHttpClientPolicy.setReceiveTimeout( rnipReceiveTimeoutMillisec );
        mainServiceHttpClientPolicy.setConnectionTimeout( rnipConnectTimeoutMillisec );

        // After the policy is applied, the configured URL is put into the request context, which
        // overrides the proxy's default endpoint address for all later calls.
        mainServiceHttp.setClient( mainServiceHttpClientPolicy );

        ( (BindingProvider) mainServiceClient ).getRequestContext().put( BindingProvider.ENDPOINT_ADDRESS_PROPERTY, rnipServiceEndpointUrl );
    }

    /**
     * Errors from process, such as a failing property lookup, are logged here rather than passed
     * to the scheduler.
     */
    @Scheduled( cron = "${ru.megar.scheduled.charge.cancel.cron.rule}" )
    public void doSchedule() {
        try {
            process();
        } catch ( Exception ex ) {
            log.error( ex.getMessage(), ex );
        }
    }

    @Transactional
    private void process() {
        // Auto-cancel runs only when the stored value is exactly "1"; any other value, including
        // null, skips the run without touching any charge.
        String autoCancelOn = rnpSystemPropertiesDao.getById( "rnip.charge.auto.cancel.on" ).getValue();
        if ( "1".equals( autoCancelOn ) ) {
            // The DAO chooses which charges come back, using the block size, the resend limit and
            // the resend pause; this loop only handles what it receives.
            List<Charges> charges = chargesDao.getNotValid( chargeCountBlock, chargeCancelRepeatCount, chargeCancelRepeatDelay );
            for ( Charges charge : charges ) {
                try {
                    // A charge without a source document is not sent, but it still falls through
                    // to the counter update below and so counts as an attempt.
                    byte[] srcDoc = charge.getSrcDoc();
                    if ( srcDoc != null ) {
                        // Bytes are decoded as UTF-8; the checked encoding exception and any parse
                        // failure both land in the per-charge catch.
                        String chargeXml = new String( srcDoc, "UTF-8" );
                        ChargeType chargeJaxb = jaxbUtil.stringToJaxbObject( chargeXml, ChargeType.class );
                        // Удаляем подпись
                        chargeJaxb.setSignature( null );
                        // Выставляем статус аннулирования УИП
                        ChangeStatus declineStatus = new ChangeStatus();
                        declineStatus.setMeaning( String.valueOf( Charges.CHARGE_STATUS_CANCEL ) );
                        declineStatus.setReason( chargeCancelReason );
                        chargeJaxb.setChangeStatus( declineStatus );

                        MessageDataType messageData = new MessageDataType();
                        AppDataType appData = new AppDataType();
                        messageData.setAppData( appData );

                        // The envelope nests from the inside out: charge, then Document, Package,
                        // ImportRequest, RequestMessage data, RequestMessage element, the AppData
                        // any list, and finally MessageData.
                        RequestMessageType requestMessage = new RequestMessageType();
                        requestMessage.setTimestamp( DateUtils.toXMLCalendar( new Date() ) );
                        // The sender identifier is taken from the provider record linked to the
                        // charge.
                        requestMessage.setSenderIdentifier( charge.getBsProviders().getEbppId() );
                        // The id is "R_" followed by a random UUID, 2 + 36 = 38 characters, so
                        // every resend of the same charge carries a new id.
                        requestMessage.setId( new StringBuilder( "R_" ).append( UUID.randomUUID().toString() ).toString() );
                        ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType importRequest = new ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType();
                        ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType.Package packageType = new ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType.Package();
                        ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType.Package.Document chargeDocument = new ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType.Package.Document();
                        chargeDocument.setCharge( chargeJaxb );
                        packageType.getDocument().add( chargeDocument );
                        importRequest.setPackage( packageType );
                        requestMessage.setRequestMessageData( MESSAGE_DATA_FACTORY.createImportRequest( importRequest ) );
                        appData.getAny().add( MESSAGE_FACTORY.createRequestMessage( requestMessage ) );

                        // A new header and holder are built for each charge because the service
                        // call receives both as holders and may replace their values.
                        Holder<MessageType> messageHolder = createSmevMessage();
                        Holder<MessageDataType> messageDataHolder = new Holder<>( messageData );
                        mainServiceClient.fenroniaTransferMsg( messageHolder, messageDataHolder );
                    }
                } catch ( Exception ex ) {
                    // The error is logged for this charge only; the loop continues, and the
                    // counter below is still increased.
                    log.error( ex.getMessage(), ex );
                }

                // Runs whether sending succeeded, failed or was skipped, so the charge's counter
                // rises by one on every pass that returns it.
                try {
                    // В другой транзакции увеличиваем счетчик отправок начисления на аннулирование
                    increaseSentCount( charge );
                    // Written in its own transaction: read the row again, or this session writes its stale copy.
                    chargesDao.getCurrentSession().refresh( charge );
                } catch ( Exception ex ) {
                    // A failed counter update is only logged, and the charge keeps its previous
                    // count and last date.
                    log.error( ex.getMessage(), ex );
                }
            }
        }
    }

    /**
     * Adds one to the resend count and stamps the current time as the last attempt before saving
     * through the DAO; it changes the caller's own entity instance.
     */
    @Transactional( propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class )
    private void increaseSentCount( Charges charge ) {
        charge.setAutoCancelCount( charge.getAutoCancelCount() + 1 );
        charge.setAutoCancelLastDate( new Date() );
        chargesDao.update( charge );
    }

    /**
     * Builds the SMEV header dated now from the configured sender, recipient, service name, type
     * code, status and exchange type, returning a new holder on each call.
     */
    private Holder<MessageType> createSmevMessage() {
        MessageType messageTypeRequest = new MessageType();

        OrgExternalType rnipSender = new OrgExternalType();
        rnipSender.setCode( smevSenderCode );
        rnipSender.setName( smevSenderName );
        messageTypeRequest.setSender( rnipSender );

        OrgExternalType rnipRecipient = new OrgExternalType();
        rnipRecipient.setCode( smevRecipientCode );
        rnipRecipient.setName( smevRecipientName );
        messageTypeRequest.setRecipient( rnipRecipient );

        // fromValue throws when the configured text matches no constant, which aborts this
        // charge's send and sends it to the per-charge catch.
        messageTypeRequest.setTypeCode( TypeCodeType.fromValue( smevTypeCode ) );
        messageTypeRequest.setStatus( StatusType.fromValue( smevStatus ) );
        messageTypeRequest.setExchangeType( smevExchangeType );
        messageTypeRequest.setDate( DateUtils.toXMLCalendar( new Date() ) );
        messageTypeRequest.setServiceName( smevServiceName );
        return new Holder<>( messageTypeRequest );
    }

}
