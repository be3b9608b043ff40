/*
 * Turns an incoming DeliveryData request into a new MessageDelivery record with one
 * MessageDeliveryEntity child per entity id, all inside one transaction. addMessage decodes the
 * Base64 payload, sets the counters and flags for a fresh record, links the children to the parent
 * and back, and saves the parent through the DAO in a single call.
 */
package com.valritix.unp;

import com.valritix.ebpp.deliveryservice.DeliveryData;
import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;
import com.valritix.unp.delivery.DeliveryConstants;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("deliveryService")
public class DeliveryService {
	@Autowired
	private MessageDeliveryDao messageDeliveryDao;

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Transactional
	public void addMessage(DeliveryData deliveryData) {
		MessageDelivery messageDelivery = new MessageDelivery();

		// If UTF-8 decoding throws, the error is only logged and the record is still saved without
		// a message.
		try {
			messageDelivery.setMessage(new String(Base64.decodeBase64(deliveryData.getEncodedMessage()), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(),e);
		}
		messageDelivery.setRecipient(deliveryData.getRecipient());
		messageDelivery.setMaxCount((long) deliveryData.getMaxCount());
		// A new record starts with nothing sent, and maxCount and delay are widened from the
		// request's values to long.
		messageDelivery.setSentCount(0L);
		messageDelivery.setDelay((long) deliveryData.getDelay());
		messageDelivery.setIsSoap(deliveryData.isSOAP());
		messageDelivery.setMessageType(deliveryData.getMessageType());
		messageDelivery.setInnerPackageId(deliveryData.getParentGuid());
		messageDelivery.setStatus(DeliveryConstants.ADD_MESSAGE);
		messageDelivery.setCreationDate(new Date());
		messageDelivery.setIsLocked(false);
		messageDelivery.setType(MessageDelivery.TYPE.F1162.name()); // Сообщения только "1162"
		// The same random UUID serves as both id and guid, so the two match for records created
		// here.
		String guid = UUID.randomUUID().toString();
		messageDelivery.setId(guid);
		messageDelivery.setGuid(guid);
		messageDelivery.setMessageDeliveryEntities(new HashSet<MessageDeliveryEntity>());
		// Each child gets its own random guid and a reference back to the parent before it joins
		// the parent's set.
		for (String sourceId : deliveryData.getEntityId()) {
			MessageDeliveryEntity messageDeliveryEntity = new MessageDeliveryEntity();
			messageDeliveryEntity.setGuid(UUID.randomUUID().toString());
			messageDeliveryEntity.setEntityId(sourceId);
			messageDeliveryEntity.setMessageDelivery(messageDelivery);
			messageDelivery.getMessageDeliveryEntities().add(messageDeliveryEntity);
		}
		messageDeliveryDao.save(messageDelivery);
	}
}
