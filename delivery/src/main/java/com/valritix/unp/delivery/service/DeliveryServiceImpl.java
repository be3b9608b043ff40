/*
 * Accepts delivery data through the web service, rejects it with Exception_Exception when the
 * data, its encoded message or its recipient is null, and otherwise passes it to the injected
 * DeliveryService and answers "ok".
 */
package com.valritix.unp.delivery.service;

import com.valritix.ebpp.deliveryservice.DeliveryData;
import com.valritix.ebpp.deliveryservice.DeliveryWebService;
import com.valritix.ebpp.deliveryservice.Exception_Exception;
import com.valritix.unp.DeliveryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeliveryServiceImpl implements DeliveryWebService {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Set by Spring injection; it must be in place before addMessage runs.
	 */
	@Autowired
    private DeliveryService deliveryService;

    @Override
    public String addMessage(DeliveryData deliveryData) throws Exception_Exception {
        logger.debug("Message delivery service entered...");
        // The null data check comes first because the later checks dereference it. Only the first
        // missing field is reported.
        if (deliveryData == null) {
            throw new Exception_Exception("deliveryData is required", new com.valritix.ebpp.deliveryservice.Exception());
        }
        if (deliveryData.getEncodedMessage() == null) {
            throw new Exception_Exception("deliveryData/encodedMessage is required", new com.valritix.ebpp.deliveryservice.Exception());
        }
        if (deliveryData.getRecipient() == null) {
            throw new Exception_Exception("deliveryData/recipient is required", new com.valritix.ebpp.deliveryservice.Exception());
        }
        deliveryService.addMessage(deliveryData);
        logger.debug("Message delivery service finished");
        // Reached only when the delegated call returns without throwing.
        return "ok";
    }


}
