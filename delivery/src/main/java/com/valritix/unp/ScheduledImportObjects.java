/*
 * On a cron schedule, fetches one batch of active deliveries in the four import statuses and hands
 * each to the bridge processor as an IMPORT_OBJECT job, all inside one transaction. The DAO picks
 * the batch and the processor does the per-delivery work.
 */
package com.valritix.unp;

import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.delivery.BridgeDeliveryProcessor;
import com.valritix.unp.delivery.DeliveryConstants;

import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ScheduledImportObjects {
	
	private static org.slf4j.Logger log = LoggerFactory.getLogger(ScheduledDeliveryJob.class);
	
	@Autowired
	private MessageDeliveryDao messageDeliveryDao;
	
	@Autowired
	private BridgeDeliveryProcessor deliveryProcessor;
	
	/**
	 * Passed to the DAO as the limit on deliveries fetched per run.
	 */
	@Value("${message.delivery.import.message.block.count}")
	protected int importMessageBlockCount;

	/**
	 * Each run fetches active deliveries in statuses 0 to 3. This includes status 3, which
	 * DeliveryService.addMessage sets on new deliveries. Every delivery goes through IMPORT_OBJECT
	 * processing.
	 */
	@Scheduled(cron = "${delivery.import.objects.schedule}")
	@Transactional
	public void process() {
		List<MessageDelivery> messages = messageDeliveryDao.getAllActiveMessages(this.importMessageBlockCount,
				Arrays.asList(
						DeliveryConstants.SUCCESS,
						DeliveryConstants.FALSE,
						DeliveryConstants.PROCESS,
						DeliveryConstants.ADD_MESSAGE));
		// A null or empty result ends the run without logging or processing.
		if (!CollectionUtils.isEmpty(messages)) {
			log.debug("[importObjects] message import size:" + messages.size());
			for (MessageDelivery messageDelivery : messages) {
				// A runtime exception here stops the loop, and Spring's default rolls back the
				// whole run, including work done for earlier deliveries.
				deliveryProcessor.process(messageDelivery, DeliveryConstants.Type.IMPORT_OBJECT);
			}
		}
	}
}
