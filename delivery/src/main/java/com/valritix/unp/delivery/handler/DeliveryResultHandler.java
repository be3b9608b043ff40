/*
 * Records the outcome of each delivery attempt on a MessageDelivery row and, when a delivery ends,
 * closes the linked package and its entity records. Each public method comes in two forms: one
 * takes an already loaded row, the other reads the row by id, and both delegate to the same
 * private do-method. Failures increment sentCount and lock the row once it reaches maxCount, and
 * at that point the package named by innerPackageId is marked FINISHED. A successful package
 * status finishes the package and applies the per-entity results, switching active charges and
 * payments from an original to its replacement.
 */
package com.valritix.unp.delivery.handler;

import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.MessageDeliveryDao;
import com.valritix.unp.dbaccess.dao.PackageEntitiesDao;
import com.valritix.unp.dbaccess.dao.PackagesDao;
import com.valritix.unp.dbaccess.dao.PaymentsDao;
import com.valritix.unp.dbaccess.model.Charges;
import com.valritix.unp.dbaccess.model.MessageDelivery;
import com.valritix.unp.dbaccess.model.MessageDeliveryEntity;
import com.valritix.unp.dbaccess.model.PackageEntities;
import com.valritix.unp.dbaccess.model.Packages;
import com.valritix.unp.dbaccess.model.Payments;
import com.valritix.unp.delivery.DeliveryConstants;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Holds no state of its own beyond the injected DAOs; everything a call changes lives in the
 * MessageDelivery row and the related package, charge and payment rows.
 */
@Service
public class DeliveryResultHandler {

    private static Logger logger = LoggerFactory.getLogger(DeliveryResultHandler.class);

    @Autowired
    private MessageDeliveryDao messageDeliveryDao;

    @Autowired
    private PackagesDao packagesDao;

    @Autowired
    private PackageEntitiesDao packageEntitiesDao;

    @Autowired
    private ChargesDao chargesDao;

    @Autowired
    private PaymentsDao paymentsDao;

    /**
     * Обработка удачной доставки
     *
     * @param message
     * @param response ответ от ИПС
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void success(final MessageDelivery message, final String response) {
        // Runs in a new transaction, so the row's final status commits independently of any
        // transaction the caller holds.
        doSuccess(message, response);
    }

    /** The same for the row of that id, read in this transaction (DeliveryTask passes the id). */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void success(final String messageId, final String response) {
        // The row is read by id inside the new transaction, so the update below is made on an
        // instance loaded in this transaction rather than one loaded elsewhere.
        doSuccess(messageDeliveryDao.getById(messageId), response);
    }

    /**
     * Success sets the same lock flag that doFailure sets only when attempts run out, and leaves
     * sentCount unchanged.
     */
    private void doSuccess(final MessageDelivery message, final String response) {
        message.setIsLocked(true);
        message.setStatus(DeliveryConstants.SUCCESS);
        message.setResponse(response);
        message.setLastSentDate(new Date());
        messageDeliveryDao.update(message);
    }

    /**
     * Обработка неудачной доставки
     *
     * @param message
     * @param response ответ от ИПС
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void failure(final MessageDelivery message, final String response) {
        doFailure(message, response);
    }

    /** The same for the row of that id, read in this transaction (DeliveryTask passes the id). */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void failure(final String messageId, final String response) {
        doFailure(messageDeliveryDao.getById(messageId), response);
    }

    private void doFailure(final MessageDelivery message, final String response) {
        message.setResponse(response);
        message.setLastSentDate(new Date());
        // sentCount is incremented before the comparisons below, so the attempt just made counts.
        // With maxCount 3 and sentCount 2, the count becomes 3, and 3 >= 3 gives status FALSE and
        // isLocked true. Starting from sentCount 1, it becomes 2, the status is PROCESS and the
        // row stays unlocked.
        message.setSentCount(message.getSentCount() + 1);
        message.setStatus(message.getSentCount() >= message.getMaxCount() ? DeliveryConstants.FALSE : DeliveryConstants.PROCESS); //блокируем в случае привышения общего кол-ва попыток
        message.setIsLocked(message.getSentCount() >= message.getMaxCount());
        messageDeliveryDao.update(message);

        // The package is closed only on the final, locking failure; earlier failures leave it
        // untouched. The fixed code FENRONIA_ASYNC_ERR_OUT is what the package's flagged entities
        // receive as their code.
        if (message.getIsLocked()) {
            updatePackage(message, response, "FENRONIA_ASYNC_ERR_OUT");
        }
    }

    /**
     * Обработка результата асинхронной доставки в ИПС.
     * Устанавливает идентификатор пакета и статус(4), означающий, что доставка асинхронная
     * и требуется подтверждение факта обработки пакета.
     *
     * @param message   Доставка
     * @param response  Ответ на доставку от ИПС
     * @param packageId ИД пакета
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void successPackage(MessageDelivery message, String response, String packageId) {
        doSuccessPackage(message, response, packageId);
    }

    /** The same for the row of that id, read in this transaction (DeliveryTask passes the id). */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void successPackage(String messageId, String response, String packageId) {
        doSuccessPackage(messageDeliveryDao.getById(messageId), response, packageId);
    }

    /**
     * When delivery is accepted with a package id, the row moves to TAKE_PACKAGE and sentCount is
     * reset to 0. The reset matters because doPackageFailure counts status-check attempts with the
     * same counter against the same maxCount. isLocked is not touched here.
     */
    private void doSuccessPackage(MessageDelivery message, String response, String packageId) {
        message.setPackageId(packageId);
        message.setStatus(DeliveryConstants.TAKE_PACKAGE);
        message.setSentCount(0L);
        message.setResponse(response);
        message.setLastSentDate(new Date());
        messageDeliveryDao.update(message);
    }

    /**
     * Не удачная доставка пакета. Если привышено кол-во попыток по актуализации статуса,
     * доставка блокируется.
     *
     * @param message
     * @param response ответ от ИПС
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void packageFailure(MessageDelivery message, String response, String ticketCode) {
        doPackageFailure(message, response, ticketCode);
    }

    /** The same for the row of that id, read in this transaction (DeliveryTask passes the id). */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void packageFailure(String messageId, String response, String ticketCode) {
        doPackageFailure(messageDeliveryDao.getById(messageId), response, ticketCode);
    }

    private void doPackageFailure(MessageDelivery message, String response, String ticketCode) {
        // Package-status errors go to statusResponse, so the delivery response stored by
        // doSuccessPackage is kept.
        message.setStatusResponse(response);
        message.setLastSentDate(new Date());
        message.setSentCount(message.getSentCount() + 1);
        // Below the limit the status stays TAKE_PACKAGE and the row stays unlocked; at the limit
        // it becomes FALSE_PACKAGE and the row locks. For example, maxCount 5 with sentCount 4
        // gives a count of 5, which locks the row.
        message.setStatus(message.getSentCount() >= message.getMaxCount() ? DeliveryConstants.FALSE_PACKAGE : DeliveryConstants.TAKE_PACKAGE); //блокируем в случае привышения общего кол-ва попыток
        message.setIsLocked(message.getSentCount() >= message.getMaxCount());
        messageDeliveryDao.update(message);

        // On the locking failure, the caller's ticketCode is what the package's flagged entities
        // receive as their code.
        if (message.getIsLocked()) {
            updatePackage(message, response, ticketCode);
        }
    }

    @Transactional
    private void updatePackage(MessageDelivery message, String fenroniaResponse, String ticketCode) {
        doUpdatePackage(message, fenroniaResponse, ticketCode);
    }

    private void doUpdatePackage(MessageDelivery message, String fenroniaResponse, String ticketCode) {
        // Rows without an inner package id have no package to close, so nothing is done.
        if (StringUtils.isNotBlank(message.getInnerPackageId())) {
            try {
                Packages packageAsync = packagesDao.getById(message.getInnerPackageId());
                packageAsync.setFenroniaErrorText(fenroniaResponse);
                packageAsync.setStatus(Packages.PackageStatusCode.FINISHED.name());
                packageAsync.setUpdateDate(new Date());
                packagesDao.update(packageAsync);

                // Only entities with isIsSendFenronia set get the ticket code; the others keep
                // theirs. Each flagged entity is saved with its own update call after the package
                // itself is saved.
                for (PackageEntities packageEntity : packageAsync.getPackageEntitieses()) {
                    if (packageEntity.isIsSendFenronia()) {
                        packageEntity.setFenroniaCode(ticketCode);
                        packageEntitiesDao.update(packageEntity);
                    }
                }
            } catch (Exception ex) {
                // Any exception while closing the package is logged and not rethrown, so the
                // calling method finishes normally.
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Transactional
    private void updatePackageFinished(String packageId, Set<MessageDeliveryEntity> entities) {
        doUpdatePackageFinished(packageId, entities);
    }

    private void doUpdatePackageFinished(String packageId, Set<MessageDeliveryEntity> entities) {
        // A blank package id skips the package entirely. A null or empty entities set only marks
        // the package FINISHED.
        if (StringUtils.isNotBlank(packageId)) {
            try {
                Packages packageAsync = packagesDao.getById(packageId);
                packageAsync.setStatus(Packages.PackageStatusCode.FINISHED.name());
                packageAsync.setUpdateDate(new Date());
                packagesDao.update(packageAsync);
                if (!CollectionUtils.isEmpty(entities)) {
                    for (MessageDeliveryEntity messageDeliveryEntity : entities) {
                        // Each delivery result is matched to its package entity by package id and
                        // entity id; results with no matching entity are skipped.
                        PackageEntities entity = packageEntitiesDao.getByPackageAndEntityId(packageAsync.getId(), messageDeliveryEntity.getEntityId());
                        if (entity != null) {
                            try {
                                // Applies the per-entity result together with the charge and
                                // payment switches. An exception here is caught per entity, so one
                                // failing entity does not stop the loop over the others.
                                updatePackageEntityByDeliveryEntity(entity, messageDeliveryEntity);
                                // Written in its own transaction: read the row again, or this session writes its stale copy.
                                packageEntitiesDao.getCurrentSession().refresh(entity);

                            }
                            catch(Exception e) {
                                logger.error(e.getMessage(), e);
                                // After a failed per-entity update, the in-memory entity is given
                                // code 101 and no description.
                                entity.setFenroniaCode("101");
                                entity.setFenroniaDesc(null);

                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure to load or save the package is logged and not rethrown, as in
                // doUpdatePackage.
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void updatePackageEntityByDeliveryEntity(PackageEntities entity, MessageDeliveryEntity messageDeliveryEntity) {
        doUpdatePackageEntityByDeliveryEntity(entity,messageDeliveryEntity);
    }

    private void doUpdatePackageEntityByDeliveryEntity(PackageEntities entity, MessageDeliveryEntity messageDeliveryEntity) {
        // The result status is copied first and then overwritten for statuses 0 and 5, which both
        // count as success. Status 5 ends as code 0 with the description успешно, while status 3
        // keeps code 3 and takes statusDesc as its description.
        entity.setFenroniaCode(messageDeliveryEntity.getStatus());
        if ("0".equals(messageDeliveryEntity.getStatus()) || "5".equals(messageDeliveryEntity.getStatus())) {

            entity.setFenroniaCode("0");
            entity.setFenroniaDesc("успешно");

            // The charge block and the payment block run one after the other, so either can set
            // code 100. A success code of 0 remains only if neither block finds a conflict.
            String chargeGuid = entity.getChargeGuid();
            if (StringUtils.isNotBlank(chargeGuid)) {
                Charges charge = chargesDao.getById(chargeGuid);
                if (charge != null) {
                    // getCharges gives the original charge that this one replaces. When an
                    // original is present, it must still be active for the swap; otherwise the
                    // entity gets code 100.
                    Charges originalCharge = charge.getCharges();
                    if (originalCharge != null) {
                        if (originalCharge.isIsActive()) {
                            //деактивируем оригинал и активируем новое начисление
                            originalCharge.setIsActive(false);
                            chargesDao.update(originalCharge);
                            //нужно синхронизировать с бд
                            chargesDao.getCurrentSession().flush();

                            // The new charge is activated only after the flush has written the
                            // original's deactivation, so the database sees the original turned
                            // off before the replacement is turned on.
                            charge.setIsActive(true);
                            chargesDao.update(charge);
                        } else {
                            //оригинал неактивен
                            entity.setFenroniaCode("100");
                            entity.setFenroniaDesc(null);
                        }
                    } else {
                        // Without an original, the charge is treated as new. If getByBillId finds
                        // a charge with the same billId, the entity gets code 100 and this charge
                        // stays as it was; otherwise the charge is activated.
                        Charges chargeFind = chargesDao.getByBillId(charge.getBillId());
                        if (chargeFind != null) {
                            //начисление с таким идентификатором уже есть
                            entity.setFenroniaCode("100");
                            entity.setFenroniaDesc(null);
                        } else {
                            charge.setIsActive(true);
                            chargesDao.update(charge);
                        }
                    }
                }
            }

            String paymentGuid = entity.getPaymentGuid();
            if (StringUtils.isNotBlank(paymentGuid)) {
                Payments payment = paymentsDao.getById(paymentGuid);
                if (payment != null) {
                    // Payments follow the same rules as charges: getPayments gives the replaced
                    // original, and a payment without an original is checked for a duplicate
                    // through getByUip with its paymentId.
                    Payments originalPayment = payment.getPayments();
                    if (originalPayment != null) {
                        if (originalPayment.isIsActive()) {
                            //деактивируем оригинал и активируем новый платеж
                            originalPayment.setIsActive(false);
                            paymentsDao.update(originalPayment);
                            //нужно синхронизировать с бд
                            paymentsDao.getCurrentSession().flush();

                            payment.setIsActive(true);
                            paymentsDao.update(payment);
                        } else {
                            //оригинал неактивен
                            entity.setFenroniaCode("100");
                            entity.setFenroniaDesc(null);
                        }
                    } else {
                        Payments paymentFind = paymentsDao.getByUip(payment.getPaymentId());
                        if (paymentFind != null) {
                            //платеж с таким УИП уже есть
                            entity.setFenroniaCode("100");
                            entity.setFenroniaDesc(null);
                        } else {
                            payment.setIsActive(true);
                            paymentsDao.update(payment);
                        }
                    }
                }
            }
        } else {
            // For any other status, including null, the code stays the raw status and the
            // description comes from the delivery result.
            entity.setFenroniaDesc(messageDeliveryEntity.getStatusDesc());
        }

        // This update runs in every branch, so the code and description chosen above are always
        // saved.
        packageEntitiesDao.update(entity);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void packageStatusSuccess(MessageDelivery message, String fenroniaResponse) {
        doPackageStatusSuccess(message, fenroniaResponse);
    }

    /** The same for the row of that id, read in this transaction (DeliveryTask passes the id). */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void packageStatusSuccess(String messageId, String fenroniaResponse) {
        doPackageStatusSuccess(messageDeliveryDao.getById(messageId), fenroniaResponse);
    }

    /**
     * Marks the row STATUS_PACKAGE and locked and stores the reply in statusResponse. It then
     * finishes the inner package, using the row's own delivery entities as the per-entity results.
     */
    private void doPackageStatusSuccess(MessageDelivery message, String fenroniaResponse) {
        //установливаем обработанное сообщение
        message.setStatus(DeliveryConstants.STATUS_PACKAGE);
        message.setIsLocked(true);
        message.setLastSentDate(new Date());
        message.setStatusResponse(fenroniaResponse);
        messageDeliveryDao.update(message);
        //обновляем пакет, записи и начисления
        updatePackageFinished(message.getInnerPackageId(), message.getMessageDeliveryEntities());
    }

}
