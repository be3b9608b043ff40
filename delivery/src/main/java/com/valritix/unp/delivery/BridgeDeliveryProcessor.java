/*
 * Wraps a message's id in a DeliveryTask and hands it to one of two task executors chosen by
 * delivery type. A rejected submission is swallowed, so the caller gets no signal that the message
 * was not queued.
 */
package com.valritix.unp.delivery;

import com.valritix.unp.bridge.BridgeSOAPClient;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.delivery.handler.DeliveryResultHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.stereotype.Service;

/**
 * Бин для работы с мостом
 */

@Service
public class BridgeDeliveryProcessor {

    @Autowired
    private BridgeSOAPClient bridgeSOAPClient;

    /**
     * When several TaskExecutor beans exist, Spring picks the one whose bean name matches this
     * field name.
     */
    @Autowired
    private TaskExecutor rnipPackageStatusExec;

    @Autowired
    private TaskExecutor rnipImportPackageExec;

    @Autowired
    private DeliveryResultHandler deliveryResultHandler;

    /**
     * Обработка сообщения и добавление его в очередь rnipPackageStatusExec или rnipImportPackageExec
     */
    public void process(MessageDelivery message, DeliveryConstants.Type type) {

        // The task holds only the message id, not the message object.
        DeliveryTask deliveryTask = new DeliveryTask(bridgeSOAPClient, message.getId(), deliveryResultHandler);
        // Constant-first equals sends a null type to the import executor instead of throwing.
        if (DeliveryConstants.Type.PACKAGE_STATUS.equals(type)) {
            try {
                // On rejection nothing is logged or returned, and process returns normally.
                rnipPackageStatusExec.execute(deliveryTask);
            } catch (TaskRejectedException e) {
                // Если очередь переполнена - ничего не делаем
            }
        } else {
            try {
                rnipImportPackageExec.execute(deliveryTask);
            } catch (TaskRejectedException e) {
                // Если очередь переполнена - ничего не делаем
            }
        }
    }
}
