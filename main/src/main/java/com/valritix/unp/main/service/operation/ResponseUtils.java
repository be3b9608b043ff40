/*
 * Builds the response structures returned to callers. createMessageType fills the header from the
 * injected sender, service, type and status settings. createMessageDataType wraps a ticket in a
 * ResponseMessage with a fresh id and timestamp, placed inside AppData.
 * createUnifoTransferMsgResponse combines both into a BaseMessage and serializes it to a DOM.
 * Operation classes typically call createTicket and then createMessageDataType.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.unp.common.util.DateUtils;
import com.valritix.unp.common.util.UUIDUtil;
import com.valritix.unp.common.util.JAXBUtil;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

import ru.gosuslugi.smev.rev120315.AppDataType;
import ru.gosuslugi.smev.rev120315.BaseMessageType;
import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.gosuslugi.smev.rev120315.MessageType;
import ru.gosuslugi.smev.rev120315.OrgExternalType;
import ru.gosuslugi.smev.rev120315.StatusType;
import ru.gosuslugi.smev.rev120315.TypeCodeType;
import ru.roskazna.fenronia.xsd._116.errinfo.ResultInfo;
import ru.roskazna.fenronia.xsd._116.message.ResponseMessageType;
import ru.roskazna.fenronia.xsd._116.messagedata.ObjectFactory;
import ru.roskazna.fenronia.xsd._116.ticket.TicketType;

@Component
public class ResponseUtils {

	@Value("${rnip.main.service.sender.identifier}")
	public String UNP_SENDER_IDENTIFIER;

	@Value("${rnip.main.service.sender.code}")
	public String UNP_SENDER_CODE;

	@Value("${rnip.main.service.sender.name}")
	public String UNP_SENDER_NAME;	

	@Value("${rnip.main.service.recipient.code}")
	public String UNP_RECIPIENT_CODE;

	@Value("${rnip.main.service.recipient.name}")
	public String UNP_RECIPIENT_NAME;

	@Value("${rnip.main.service.service.name}")
	public String UNP_SERVICE_NAME;	

	@Value("${rnip.main.service.exchange.type}")
	public String UNP_MESSAGE_EXCHANGE_TYPE;

	@Value("${rnip.main.service.type.code}")
	public String UNP_MESSAGE_TYPE_CODE;

	@Value("${rnip.main.service.status}")
	public String UNP_MESSAGE_STATUS;

	/**
	 * The "I_" initializer holds only until Spring injects the property, which then replaces it.
	 */
	@Value("${rnip.xsd.id.prefix}")
	public String UNP_XSD_ID_PREFIX = "I_";	

	/**
	 * The JAXB element factories are static and shared by every call. They are used only to wrap
	 * objects into named XML elements.
	 */
	private static final ObjectFactory ticketObjectFactory = new ObjectFactory();

	private static final ru.roskazna.fenronia._02000000.smevgisgmpservice.ObjectFactory fenroniaObjectFactory = 
				new ru.roskazna.fenronia._02000000.smevgisgmpservice.ObjectFactory();
	
    private static final ru.roskazna.fenronia.xsd._116.message.ObjectFactory objectFactoryMessage = 
    			new ru.roskazna.fenronia.xsd._116.message.ObjectFactory();
    
	/**
	 * A null recipient code or name falls back to the configured recipient, each on its own.
	 * Returns the FENRONIATransferMsg element as a DOM.
	 */
	public Document createUnifoTransferMsgResponse(TicketType ticket, String recipientCode, String recipientName, 
								String requestId) throws Exception {
		// The recipient values are resolved before building the header, because createMessageType
		// itself copies whatever it receives, including null.
		MessageType message = createMessageType(recipientCode == null ? UNP_RECIPIENT_CODE : recipientCode,
												recipientName == null ? UNP_RECIPIENT_NAME : recipientName);
		MessageDataType messageDataType = createMessageDataType(ticket, requestId);

		BaseMessageType baseMessage = new BaseMessageType();
		baseMessage.setMessage(message);
		baseMessage.setMessageData(messageDataType);

		// Возвращаем ответ по методу FENRONIATransferMsg
		return JAXBUtil.jaxbObjectToDom(fenroniaObjectFactory.createFENRONIATransferMsg(baseMessage));
	}

    public MessageType createMessageType(String recipientCode, String recipientName) {
    	MessageType message = new MessageType();
		// Наш код и имя берем из настроек
		OrgExternalType sender = new OrgExternalType();
		sender.setCode(UNP_SENDER_CODE);
		sender.setName(UNP_SENDER_NAME);
		message.setSender(sender);
		// Получатель - код и наименование передаются параметрами
		OrgExternalType recipient = new OrgExternalType();
		recipient.setCode(recipientCode);
		recipient.setName(recipientName);
		message.setRecipient(recipient);

		message.setServiceName(UNP_SERVICE_NAME);
		// The configured strings are converted with valueOf, so each must exactly name a constant
		// of these types or the call fails.
		message.setTypeCode(TypeCodeType.valueOf(UNP_MESSAGE_TYPE_CODE));
		message.setStatus(StatusType.valueOf(UNP_MESSAGE_STATUS));
		// Текущая дата-время
		message.setDate(DateUtils.toXMLCalendar(new Date()));
		message.setExchangeType(UNP_MESSAGE_EXCHANGE_TYPE);
		return message;
    }

	public MessageDataType createMessageDataType(TicketType ticket, String requestId) {
		MessageDataType messageDataType = new MessageDataType();

		AppDataType appData = new AppDataType();

		ResponseMessageType responseMessage = new ResponseMessageType();
		// Уникальный идентификатор сообщения вызова
		responseMessage.setRqId(requestId == null ? "" : requestId);
		// Дата/время финализации обработки запроса
		responseMessage.setTimestamp(DateUtils.toXMLCalendar(
				new Date()));
		// Уникальный идентификатор отправителя
		responseMessage.setSenderIdentifier(UNP_SENDER_IDENTIFIER);
		// Every call generates a new XML id from the configured prefix, so two responses never
		// share one through this method.
		responseMessage.setId(UUIDUtil.generateXmlID(UNP_XSD_ID_PREFIX));

		// The ticket becomes the response data by being wrapped as a Ticket element.
		responseMessage.setResponseMessageData(ticketObjectFactory.createTicket(ticket));

		// Помещаем сообщение внутрь поля AppData
		appData.getAny().add(objectFactoryMessage.createResponseMessage(responseMessage));

		messageDataType.setAppData(appData);

		return messageDataType;
	}	

	/**
	 * This overload only wraps an already built message, such as one from
	 * createEmptyResponseMessage. It sets no id, timestamp or request id itself.
	 */
	public MessageDataType createMessageDataType(ResponseMessageType responseMessage) {
		MessageDataType messageDataType = new MessageDataType();

		AppDataType appData = new AppDataType();

		appData.getAny().add(objectFactoryMessage.createResponseMessage(responseMessage));

		messageDataType.setAppData(appData);

		return messageDataType;
	}

	/**
	 * Sets the same header fields as the ticket-based createMessageDataType but leaves the
	 * response data empty, so the caller can fill it before wrapping.
	 */
	public ResponseMessageType createEmptyResponseMessage(String requestId) {
		ResponseMessageType responseMessage = new ResponseMessageType();
		responseMessage.setRqId(requestId == null ? "" : requestId);
		// Дата/время финализации обработки запроса
		responseMessage.setTimestamp(DateUtils.toXMLCalendar(
				new Date()));
		// Уникальный идентификатор отправителя
		responseMessage.setSenderIdentifier(UNP_SENDER_IDENTIFIER);
		responseMessage.setId(UUIDUtil.generateXmlID(UNP_XSD_ID_PREFIX));
		return responseMessage;
	}

	public TicketType createTicket(String resultCode, String resultDescription, String resultData) {
		TicketType ticket = new TicketType();
		ResultInfo resultInfo = new ResultInfo();
		resultInfo.setResultCode(resultCode);
		// A blank description or blank data, such as "  ", becomes null so the element is omitted.
		// The result code is set as given, even when it is null.
		resultInfo.setResultDescription(StringUtils.isNotBlank(resultDescription) ? resultDescription : null);
		resultInfo.setResultData(StringUtils.isNotBlank(resultData) ? resultData : null);
		ticket.setRequestProcessResult(resultInfo);
		return ticket;
	}

}
