/*
 * Checks whether a message sender is registered, active and of an allowed organisation type. Each
 * check looks the sender up by its ebpp identifier, first among BS providers and then among CP
 * providers, and reports a failure by throwing a specific sender exception after logging it. The
 * operation-type variant checks senders only for package status requests. The org-type variant
 * picks which tables to search from the requested type names. The RBAC variant asks the
 * authorization service for status and rights and only then reads the provider row. Successful
 * checks return a SenderBean wrapping the matched row.
 */
package com.valritix.unp.main.service.db;

import com.valritix.ebpp.EBPPException;
import com.valritix.ebpp.ErrorsCodes;
import com.valritix.fenronia.FenroNiaConstants;
import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.CpProvidersDao;
import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.CpProviders;
import com.valritix.unp.main.service.db.bean.SenderBean;
import com.valritix.unp.main.service.exception.SenderNotActiveException;
import com.valritix.unp.main.service.exception.SenderNotDeterminedException;
import com.valritix.unp.main.service.exception.SenderNotExistsException;
import com.valritix.unp.main.service.exception.SenderWrongOrgTypeException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.roskazna.fenronia.rbac.RBACAuthorization;
import ru.roskazna.fenronia.xsd._116.chargecreationrequest.ChargeCreationRequestType;
import ru.roskazna.fenronia.xsd._116.doacknowledgment.DoAcknowledgmentRequestType;
import ru.roskazna.fenronia.xsd._116.messagedata.ImportCatalogRequest;
import ru.roskazna.fenronia.xsd._116.packagestatusrequest.PackageStatusRequestType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;
import ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType;
import ru.roskazna.fenronia.xsd._116.selfadministration.ImportCertificateRequestType;

@Service
public class BsCpProvidersService {

    protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
    private BsProvidersDao bsProvidersDao;

    @Autowired
    private CpProvidersDao cpProvidersDao;

    @Autowired
    private RBACAuthorization rbacAuthorizationService;

    /**
     * Only the transaction boundary lives here; the logic sits in checkSenderBody so the aspect
     * closure can call the same body.
     */
    @Transactional
    public void checkSender(String senderIdentifier, Object operationType) throws SenderNotExistsException, SenderWrongOrgTypeException, SenderNotActiveException {
        checkSenderBody(senderIdentifier, operationType);
    }

    // Тело checkSender; его же вызывает BsCpProvidersService$AjcClosure1 внутри транзакции
    void checkSenderBody(String senderIdentifier, Object operationType) throws SenderNotExistsException, SenderWrongOrgTypeException, SenderNotActiveException {
        // проверка участника выполняется только для запроса статуса пакета
        if (operationType instanceof ImportRequestType) {
        } else if (operationType instanceof PackageStatusRequestType) {
            // A BS provider takes precedence; the CP table is consulted only when no BS row has
            // this identifier.
            BsProviders bsProv = bsProvidersDao.getByEbppId(senderIdentifier);
            if (bsProv == null) {
                CpProviders cpProv = cpProvidersDao.getByEbppId(senderIdentifier);
                if (cpProv == null) {
                    logger.error("BsProvider org type and CpProvider with ebppId = '{}' not exist.", senderIdentifier);
                    throw new SenderNotExistsException();

                } else if (!cpProv.getIsActive()) {
                    logger.error("CpProvider with ebppId = '{}' is not active.", senderIdentifier);
                    throw new SenderNotActiveException();

                } else {
                    String cpProvType = cpProv.getOrgType();
                    // A CP sender passes only if its org type is exactly the name of the КО or ФО
                    // constant; a null org type fails this test.
                    if (!CpProviders.Types.КО.name().equals(cpProvType) && !CpProviders.Types.ФО.name().equals(cpProvType)) {
                        logger.error("CpProvider org type with ebppId = '{}' is not 'КО, ФО'.", senderIdentifier);
                        throw new SenderWrongOrgTypeException();
                    }
                }

            } else if (!bsProv.getIsActive()) {
                logger.error("BsProvider with ebppId = '{}' is not active.", senderIdentifier);
                throw new SenderNotActiveException();

            } else {
                String bsProvType = bsProv.getOrgType();
                // A BS sender must have the org type АДБ; a BS row of any other type is rejected
                // even if a CP row with the same identifier exists.
                if (!BsProviders.Types.АДБ.name().equals(bsProvType)) {
                    logger.error("BsProvider with ebppId = '{}' is not 'АДБ'.", senderIdentifier);
                    throw new SenderWrongOrgTypeException();
                }
            }

        } else if (operationType instanceof DataRequest) {
        } else if (operationType instanceof ImportCertificateRequestType) {
        } else if (operationType instanceof ChargeCreationRequestType) {
        } else if (operationType instanceof DoAcknowledgmentRequestType) {
        } else if (operationType instanceof ImportCatalogRequest) {
        }
    }

    /**
     * The allowed type names also decide where to look. For example, {"АДБ","КО"} sets both flags,
     * so BS is searched and CP is the fallback. {"КО"} sets only the CP flag and goes straight to
     * the CP branch. If no name matches either enum, the CP branch still runs and rejects any
     * active sender, because its type is not in the list.
     */
    public SenderBean checkSender(String senderIdentifier, String[] orgTypes) throws SenderNotExistsException,
            SenderWrongOrgTypeException, SenderNotActiveException {

        // A null array would fail in the loop of hasEnumTypes, so callers must pass a non-null
        // array.
        boolean isBsCheck = hasEnumTypes(orgTypes, BsProviders.Types.class);
        boolean isCpCheck = hasEnumTypes(orgTypes, CpProviders.Types.class);

        if (isBsCheck) {
            BsProviders bsProv = bsProvidersDao.getByEbppId(senderIdentifier);
            if (bsProv == null) {

                if (isCpCheck) {
                    CpProviders cpProv = cpProvidersDao.getByEbppId(senderIdentifier);
                    if (cpProv == null) {
                        logger.error("BsProvider and CpProvider with ebppId = '{}' not exist.", senderIdentifier);
                        throw new SenderNotExistsException();
                    } else if (!cpProv.getIsActive()) {
                        logger.error("CpProvider with ebppId = '{}' is not active.", senderIdentifier);
                        throw new SenderNotActiveException();
                    } else {
                        String cpProvType = cpProv.getOrgType();
                        // The match is exact and case-sensitive against the caller's strings, not
                        // against the enum.
                        if (!ArrayUtils.contains(orgTypes, cpProvType)) {
                            logger.error("CpProvider org type with ebppId = '{}' is not in '{}'.", senderIdentifier, ArrayUtils.toString(orgTypes));
                            throw new SenderWrongOrgTypeException();
                        }
                        return new SenderBean(cpProv);
                    }

                } else {
                    // Without a CP name in orgTypes, a missing BS row is final and the CP table is
                    // not searched.
                    logger.error("BsProvider with ebppId = '{}' not exist.", senderIdentifier);
                    throw new SenderNotExistsException();
                }

            } else if (!bsProv.getIsActive()) {
                logger.error("BsProvider with ebppId = '{}' is not active.", senderIdentifier);
                throw new SenderNotActiveException();

            } else {
                String bsProvType = bsProv.getOrgType();
                if (!ArrayUtils.contains(orgTypes, bsProvType)) {
                    logger.error("BpProvider org type with ebppId = '{}' is not in '{}'.", senderIdentifier, ArrayUtils.toString(orgTypes));
                    throw new SenderWrongOrgTypeException();
                }
                return new SenderBean(bsProv);
            }

        } else {
            CpProviders cpProv = cpProvidersDao.getByEbppId(senderIdentifier);
            if (cpProv == null) {
                logger.error("BsProvider and CpProvider with ebppId = '{}' not exist.", senderIdentifier);
                throw new SenderNotExistsException();
            } else if (!cpProv.getIsActive()) {
                logger.error("CpProvider with ebppId = '{}' is not active.", senderIdentifier);
                throw new SenderNotActiveException();
            } else {
                String cpProvType = cpProv.getOrgType();
                if (!ArrayUtils.contains(orgTypes, cpProvType)) {
                    logger.error("CpProvider org type with ebppId = '{}' is not in '{}'.", senderIdentifier, ArrayUtils.toString(orgTypes));
                    throw new SenderWrongOrgTypeException();
                }
                return new SenderBean(cpProv);
            }
        }
    }

    /**
     * Returns true on the first element that exactly names a constant of the given enum; an empty
     * array returns false, and a null element counts as no match.
     */
    private boolean hasEnumTypes(String[] orgTypes, Class clazzEnum) {
        for (String orgType : orgTypes) {
            if (EnumUtils.isValidEnum(clazzEnum, orgType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверка статуса и полномочий участника через RBAC
     *
     * @param senderIdentifier идентификатор участника
     * @param senderRole не используется, всегда заменяется на null
     * @param operation проверяемая операция
     * @return обёртка участника
     */
    public SenderBean checkSenderWithRbac(String senderIdentifier, String senderRole, FenroNiaConstants.AvailableOperations operation) throws SenderNotExistsException,
            SenderNotActiveException, SenderWrongOrgTypeException, SenderNotDeterminedException {


        senderRole = null;
        try {
            // A null status means the authorization service knows no such participant.
            Integer participantStatus = rbacAuthorizationService.participantStatus(senderIdentifier, senderRole);

            if (participantStatus == null) {
                logger.error("BsProvider and CpProvider with ebppId = '{}' not exist.", senderIdentifier);
                throw new SenderNotExistsException();
            } else if (participantStatus != FenroNiaConstants.ParticipantStatus.ACTIVE.code()) {

                logger.error("Provider with ebppId = '{}' is not active.", senderIdentifier);
                throw new SenderNotActiveException();
            } else {
                // A participant that is active but lacks rights for this operation code is
                // reported as the wrong org type.
                if (!rbacAuthorizationService.authorize(senderIdentifier, operation.code(),
                        senderRole)) {
                    logger.error("Provider type with ebppId = '{}' has not privilegies.", senderIdentifier);
                    throw new SenderWrongOrgTypeException();
                }
                // The provider row is read only after RBAC approves. The BS row is preferred, and
                // the CP lookup result is wrapped as returned.
                BsProviders bsProv = bsProvidersDao.getByEbppId(senderIdentifier);
                if(bsProv == null) {
                    CpProviders cpProv = cpProvidersDao.getByEbppId(senderIdentifier);
                    return new SenderBean(cpProv);
                }
                return new SenderBean(bsProv);
            }

        } catch(EBPPException ex ){
            logger.error(new StringBuilder("checkSenderWithRbac throw error ")
                    .append("senderIdentifier=")
                    .append(senderIdentifier)
                    .append(" operation:")
                    .append(operation != null ? operation.code() : operation)
                    .append(" senderRole:")
                    .append(senderRole)
                    .toString());
            logger.error(ex.getMessage(), ex);
            String errorCode = ex.getFaultInfo().getCode();
            if (ErrorsCodes.UNIFO14.value().equals(errorCode)) {
                throw new SenderNotDeterminedException();
            } else if (ErrorsCodes.UNIFO30.value().equals(errorCode)){
                throw new SenderWrongOrgTypeException();
            } else {
                throw new SenderWrongOrgTypeException();
            }
        }

    }


    /**
     * Получить участника по идентификатору
     *
     * @param senderIdentifier идентификатор
     * @return обёртка участника
     */
    public SenderBean getSender(String senderIdentifier) throws SenderNotExistsException {
        // Both tables are always queried. When both have a row, the BS provider wins.
        BsProviders bsProv = bsProvidersDao.getByEbppId(senderIdentifier);
        CpProviders cpProv = cpProvidersDao.getByEbppId(senderIdentifier);

        if (bsProv != null || cpProv != null) {

            return bsProv != null? new SenderBean(bsProv) : new SenderBean(cpProv);

        } else {
            // Thrown only when neither table has the identifier; activity and org type are not
            // checked here.
            throw new SenderNotExistsException();
        }
    }
}
