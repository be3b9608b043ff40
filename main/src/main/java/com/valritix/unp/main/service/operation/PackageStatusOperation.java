/*
 * Answers a package status request by loading the package by its identifier and writing a ticket
 * response into the messageData holder. An unknown identifier, a NEW package and an ERROR package
 * each produce a single result code and text built through ResponseUtils.createTicket. A FINISHED
 * package produces one result per package entity instead. For any other status value,
 * messageData.value is not assigned by this method.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.unp.dbaccess.model.PackageEntities;
import com.valritix.unp.dbaccess.model.Packages;
import com.valritix.unp.main.service.util.ErrorBean;
import com.valritix.unp.main.service.util.UnpMessagesUtil;

import java.util.List;

import javax.xml.ws.Holder;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.packagestatusrequest.PackageStatusRequestType;
import ru.roskazna.fenronia.xsd._116.ticket.TicketType;

/**
 * Операция: packageStatusRequest. Сведения о ненулевом статусе выполнения пакета запросов (можно
 * рассматривать как квитанцию)
 */
@Component
public class PackageStatusOperation extends CommonOperation {

    /**
     * The package and the entities read from it in the FINISHED branch are all accessed within
     * this one transaction.
     */
    @Transactional
    public void process(String senderCode, Holder<MessageDataType> messageData, PackageStatusRequestType request, String rqId) {

        String packageId = request.getPackageID();
        Packages packageAsync = packagesDao.getById(packageId);
        // A null lookup means no package has this identifier, so the caller gets a
        // PACKAGE_ASYNC_NOT_FOUND ticket with no result data, and the method stops here.
        if (packageAsync == null) {
            logger.error("[PackageStatusOperation] Не найден пакет с идентификатором '{}'.", packageId);
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.PACKAGE_ASYNC_NOT_FOUND.getExternalCode(),
                                                                    ErrorBean.PACKAGE_ASYNC_NOT_FOUND.getText(),
                                                                    null),
                    rqId);
            return;
        }

        String packageStatus = packageAsync.getStatus();
        // Statuses are compared by enum constant name, with the constant first, so a null status
        // matches no branch.
        if (Packages.PackageStatusCode.NEW.name().equals(packageStatus)) {
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(ErrorBean.PACKAGE_IN_PROCESS.getExternalCode(),
                                                                    ErrorBean.PACKAGE_IN_PROCESS.getText(),
                                                                    null),
                    rqId);
        } else if (Packages.PackageStatusCode.ERROR.name().equals(packageStatus)) {
            String responseCode;
            String responseText;
            // The stored inner error code is mapped to an external ErrorBean. When no mapping
            // exists, the raw code and the package's own error description are sent unchanged; for
            // example, an unmapped code "X" produces a ticket carrying "X" and getErrorDesc().
            ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(packageAsync.getErrorCode());
            responseCode = responseUnp != null ? responseUnp.getExternalCode()
                                               : packageAsync.getErrorCode();
            responseText = responseUnp != null ? responseUnp.getText()
                                               : packageAsync.getErrorDesc();
            messageData.value = responseUtils.createMessageDataType(
                    responseUtils.createTicket(responseCode, responseText, null), rqId);
        } else if (Packages.PackageStatusCode.FINISHED.name().equals(packageStatus)) {

            // Entities are added in the iteration order of getPackageEntitieses, so an empty
            // collection yields a result with no entries.
            TicketType.PackageProcessResult packageProcessResult = new TicketType.PackageProcessResult();
            // Each entity result is added to the list returned by this getter, which belongs to
            // packageProcessResult itself.
            List<TicketType.PackageProcessResult.EntityProcessResult> results = packageProcessResult.getEntityProcessResult();
            for (PackageEntities packageEntity : packageAsync.getPackageEntitieses()) {
                TicketType.PackageProcessResult.EntityProcessResult entityResult =
                        new TicketType.PackageProcessResult.EntityProcessResult();
                entityResult.setEntityId(packageEntity.getEntityId());
                String responseCode;
                String responseText;
                // The flag selects the source of the entity's outcome: the Fenronia code and
                // description when it is set, otherwise the entity's own result code and
                // description. Both sources go through the same mapping.
                if (packageEntity.isIsSendFenronia()) {
                    ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(packageEntity.getFenroniaCode());
                    responseCode = responseUnp != null ? responseUnp.getExternalCode()
                                                       : packageEntity.getFenroniaCode();
                    responseText = responseUnp != null ? responseUnp.getText()
                                                       : packageEntity.getFenroniaDesc();
                    // If both the mapping and the stored code are null, the literal code "50" is
                    // sent. For example, a null getFenroniaCode() with no mapping gives result
                    // code "50" together with the raw description.
                    entityResult.setResultCode(responseCode != null ? responseCode : "50");
                    entityResult.setResultDescription(responseText);
                } else {
                    ErrorBean responseUnp = UnpMessagesUtil.getExternalCodeByInnerCode(packageEntity.getResultCode());
                    responseCode = responseUnp != null ? responseUnp.getExternalCode()
                                                       : packageEntity.getResultCode();
                    responseText = responseUnp != null ? responseUnp.getText()
                                                       : packageEntity.getResultDesc();
                    entityResult.setResultCode(responseCode != null ? responseCode : "50");
                    entityResult.setResultDescription(responseText);
                }
                results.add(entityResult);
            }

            // This ticket carries only the per-entity PackageProcessResult. Unlike the tickets
            // from createTicket, it has no RequestProcessResult.
            TicketType ticket = new TicketType();
            ticket.setPackageProcessResult(packageProcessResult);
            messageData.value = responseUtils.createMessageDataType(ticket, rqId);
        }
    }
}
