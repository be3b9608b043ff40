/*
 * Periodically polls for delivery records that are waiting on a package status and passes each one
 * to the bridge processor. On the cron schedule taken from configuration, process asks the DAO for
 * a block of active messages in the take, false or status package states. It then handles them one
 * by one within a single transaction.
 */
package com.valritix.unp;

import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.delivery.BridgeDeliveryProcessor;
import com.valritix.unp.delivery.DeliveryConstants;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ScheduledDeliveryJob {

	private static Logger log = LoggerFactory.getLogger(ScheduledDeliveryJob.class);

	@Autowired
	private MessageDeliveryDao messageDeliveryDao;

	@Autowired
	private BridgeDeliveryProcessor deliveryProcessor;

	/**
	 * Block size passed to the DAO on each run, read from configuration.
	 */
	@Value("${message.delivery.status.message.block.count}")
	protected int statusMessageBlockCount;
	
	@Scheduled(cron = "${delivery.package.status.schedule}")
	@Transactional
	public void process() {
	    List<MessageDelivery> messages = messageDeliveryDao.getAllActiveMessages(this.statusMessageBlockCount,
	            Arrays.asList(DeliveryConstants.TAKE_PACKAGE, DeliveryConstants.FALSE_PACKAGE,
	                    DeliveryConstants.STATUS_PACKAGE));
	    // Nothing is logged or processed when the DAO returns null or an empty list.
	    if (!CollectionUtils.isEmpty(messages)) {
	        log.debug("[packageStatus] message status size:" + messages.size());
	        for (MessageDelivery messageDelivery : messages) {
	            deliveryProcessor.process(messageDelivery, DeliveryConstants.Type.PACKAGE_STATUS);
	        }
	    }
	}
}
