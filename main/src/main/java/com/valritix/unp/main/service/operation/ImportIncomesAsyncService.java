/*
 * Imports a package of income documents on a background thread: run calls process, which loads the
 * package row and saves each document's Income through saveIncomeToDb, recording one EntityResult
 * per income id. updatePackage then writes one PackageEntities row per result and marks the
 * package FINISHED. A failure on one document becomes an RNP000500 result and the loop goes on,
 * while a failure outside the per-document step marks the whole package ERROR with the stack
 * trace. The documents list and the source-bytes list are matched by position, so both must be in
 * the same order.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.unp.common.util.DateUtils;
import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.ChargesDao;
import com.valritix.unp.dbaccess.dao.CpProvidersDao;
import com.valritix.unp.dbaccess.dao.IncomesDao;
import com.valritix.unp.dbaccess.dao.PackageEntitiesDao;
import com.valritix.unp.dbaccess.dao.PackagesDao;
import com.valritix.unp.dbaccess.dao.RnpIncBanksDao;
import com.valritix.unp.dbaccess.model.IncomeRows;
import com.valritix.unp.dbaccess.model.Incomes;
import com.valritix.unp.dbaccess.model.PackageEntities;
import com.valritix.unp.dbaccess.model.Packages;
import com.valritix.unp.dbaccess.model.Packages.PackageStatusCode;
import com.valritix.unp.dbaccess.model.RnpIncBanks;
import com.valritix.unp.main.service.db.BsCpProvidersService;
import com.valritix.unp.main.service.dto.EntityResult;
import com.valritix.unp.main.service.interceptor.DocumentSrcBean;
import com.valritix.unp.main.service.util.ErrorBean;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

import ru.roskazna.fenronia.xsd._116.income.Income;
import ru.roskazna.fenronia.xsd._116.income.IncomeType.ChangeStatus;
import ru.roskazna.fenronia.xsd._116.income.IncomeType.IncomeItems.IncomeItem;
import ru.roskazna.fenronia.xsd._116.income.IncomeType.IncomeItems.IncomeItem.AccDoc;
import ru.roskazna.fenronia.xsd._116.income.IncomeType.IncomeItems.IncomeItem.Payer;
import ru.roskazna.fenronia.xsd._116.income.IncomeType.Payee;
import ru.roskazna.fenronia.xsd._116.income.IncomeType.PaymentIdentificationData;
import ru.roskazna.fenronia.xsd._116.organization.AccountType;
import ru.roskazna.fenronia.xsd._116.organization.BankType;
import ru.roskazna.fenronia.xsd._116.pgu_importrequest.ImportRequestType.Package.Document;

public class ImportIncomesAsyncService extends SpringBeanAutowiringSupport implements Runnable {
    
    protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Read only in createIncome, where a non-blank value selects the CP provider by EBPP id.
     */
    private String senderIdentifier;
    
    private String senderRole;
    
    /**
     * Iteration order matters: the n-th document uses the n-th element of incomesSrcLinkedList as
     * its stored source.
     */
    private List<Document> documents;
    
    /**
     * Id of the Packages row created before this task was submitted; processBody loads it and
     * updatePackage reloads it.
     */
    private String packageId;
    
    /**
     * Element i supplies the raw bytes stored as srcDoc for document i; if the list is shorter,
     * get(i) throws inside the per-document try and that document is recorded as RNP000500.
     */
    private List<DocumentSrcBean> incomesSrcLinkedList;

    @Autowired
    private PackagesDao packagesDao;
    
    @Autowired
    private BsCpProvidersService bsCpProvidersService;
    
    @Autowired
    private PackageEntitiesDao packageEntitiesDao;
    
    @Autowired
    private IncomesDao incomesDao;
    
    @Autowired
    private CpProvidersDao cpProvidersDao;
    
    @Autowired
    private BsProvidersDao bsProvidersDao;
    
    @Autowired
    private RnpIncBanksDao rnpIncBanksDao;
    
    @Autowired
    private ChargesDao chargesDao;
    
    public ImportIncomesAsyncService(String senderIdentifier, String senderRole,
            List<Document> documents, List<DocumentSrcBean> incomesSrcLinkedList, String packageId) {
        this.senderIdentifier = senderIdentifier;
        this.senderRole = senderRole;
        this.documents = documents;
        this.packageId = packageId;
        this.incomesSrcLinkedList = incomesSrcLinkedList;
    }

    /**
     * Executor entry point; everything is caught and only logged, so a failed import never
     * propagates to the executor thread.
     */
    public void run() {
        
        try {
            process();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        
    }

    /**
     * rollbackFor=Exception.class makes checked exceptions roll back too, not only runtime ones.
     */
    @Transactional(rollbackFor=Exception.class)
    private void process() {
        processBody();
    }

    // Тело process; его же вызывает ImportIncomesAsyncService$AjcClosure1 внутри транзакции
    void processBody() {
        
        try {
            
            // Loaded before the loop so the inner catch can mark this row ERROR; an exception here
            // skips straight to the outer catch, which only logs.
            Packages packageAsync = packagesDao.getById(packageId);
            
            try {
                
                // Keyed by income id, so two documents with the same id keep only the later
                // result, and HashMap gives no order to the rows written later.
                Map<String, EntityResult> entityResults = 
                        new HashMap<String, EntityResult>();
                
                int i = 0;
                for (Document doc : documents) {
                    
                    Income incomeJaxb = doc.getIncome();
                                        
                    // Read outside the per-document try, so a document with no Income fails here
                    // and sends the whole package to the ERROR branch.
                    String entityId = incomeJaxb.getId();
                    
                    try {
                        
                        // saveIncomeToDb is declared REQUIRES_NEW, so each income commits or rolls
                        // back on its own and earlier successful saves are not undone by a later
                        // failure.
                        EntityResult result = 
                                saveIncomeToDb(incomeJaxb, incomesSrcLinkedList.get(i).getSrc());
                        
                        entityResults.put(entityId, result);
                        
                    } catch (Exception ex) {
                        
                        logger.error(ex.getMessage(), ex);
                        // Any exception while saving or reading the source bytes is recorded as
                        // RNP000500 with no income guid.
                        entityResults.put(entityId, 
                                new EntityResult(entityId, ErrorBean.RNP000500, null));
                        
                    }
                    
                    // Incremented after both outcomes, keeping i aligned with the document
                    // position.
                    i++;
                    
                }
                
                // Called once after every document has a result, including failed ones.
                updatePackage(entityResults, packageId);
                
            } catch (Exception ex) {

                logger.error(ex.getMessage(), ex);
                
                // Reached when updatePackage rethrows or a document cannot be read; error code
                // SYSTEM_EXCEPTION, and the full stack trace is kept in errorText.
                packageAsync.setStatus(PackageStatusCode.ERROR.name());
                packageAsync.setUpdateDate(new Date());
                packageAsync.setErrorCode(ErrorBean.SYSTEM_EXCEPTION.name());
                packageAsync.setErrorDesc(ErrorBean.SYSTEM_EXCEPTION.getText());
                packageAsync.setErrorText(ExceptionUtils.getStackTrace(ex));
                packagesDao.update(packageAsync);

            }            
        } catch (Exception ex) {
            
            // Пакет не найден
            logger.error("Package with id='{}' not found.", packageId);
            // Also reached if packagesDao.update in the ERROR branch throws, though the message
            // above still reports the package as not found.
            logger.error(ex.getMessage(), ex);
            
        }
    }
    
    /**
     * Runs in its own transaction. Its own errors are logged and rethrown, so process marks the
     * package ERROR.
     */
    @Transactional(rollbackFor=Exception.class, propagation=Propagation.REQUIRES_NEW)    
    private void updatePackage(Map<String, EntityResult> entityResults, String packageId) {
        updatePackageBody(entityResults, packageId);
    }

    // Тело updatePackage; его же вызывает ImportIncomesAsyncService$AjcClosure3 внутри транзакции
    void updatePackageBody(Map<String, EntityResult> entityResults, String packageId) {
    
        try {
            
            // Reloaded by id inside this method's own transaction instead of reusing the row
            // loaded by processBody.
            Packages packageAsync = packagesDao.getById(packageId);
            
            for (EntityResult result : entityResults.values()) {
                
                PackageEntities incomeEntity = new PackageEntities();
                
                incomeEntity.setGuid(UUID.randomUUID().toString());
                incomeEntity.setPackages(packageAsync);
                incomeEntity.setEntityId(result.getEntityId());
                incomeEntity.setIsSendFenronia(false);
                // Code and text come from the ErrorBean of the result; incomeGuid stays null for
                // failed entries.
                incomeEntity.setResultCode(result.getResult().getInnerCode());
                incomeEntity.setResultDesc(result.getResult().getText());
                incomeEntity.setIncomeGuid(result.getIncomeGuid());
                packageEntitiesDao.save(incomeEntity);
                
            }
            
            // Set to FINISHED even when some entities failed; each outcome is kept only in its
            // PackageEntities row.
            packageAsync.setStatus(PackageStatusCode.FINISHED.name());
            packageAsync.setUpdateDate(new Date());
            packagesDao.update(packageAsync);
            
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Under rollbackFor=Exception.class the rethrow also rolls back any PackageEntities
            // rows already saved in this transaction.
            throw ex;
        }
    
    }
    
    @Transactional(rollbackFor=Exception.class, propagation=Propagation.REQUIRES_NEW)
    private EntityResult saveIncomeToDb(Income incomeJaxb, byte[] incomeSrc) {
        return saveIncomeToDbBody(incomeJaxb, incomeSrc);
    }

    // Тело saveIncomeToDb; его же вызывает ImportIncomesAsyncService$AjcClosure5 внутри транзакции
    EntityResult saveIncomeToDbBody(Income incomeJaxb, byte[] incomeSrc) {
        
        String entityId = incomeJaxb.getId();
        
        // Starts as SUCCESS with no guid; it is replaced by an error result or gets the new
        // income's guid.
        EntityResult result = new EntityResult(entityId, ErrorBean.SUCCESS, null);
        
        // The consolidated document number is the key used to find the currently active income.
        String incomeId = incomeJaxb.getConsDocNumber();
        Incomes activeIncome = incomesDao.findActive(incomeId);
        
        ChangeStatus changeStatus = incomeJaxb.getChangeStatus();
        // A null ChangeStatus throws here and becomes RNP000500; a meaning other than "1" or "2"
        // saves nothing and still returns SUCCESS with no guid.
        if ("1".equals(changeStatus.getMeaning())) {
            // Создать
            if (activeIncome != null) {
               
                // 1 - ошибка создания, уже существует
                result = new EntityResult(entityId, ErrorBean.RNP000501, null);
                               
            } else {
                
                // createIncome already assigns the guid, so it can go into the result before save.
                Incomes newIncome = createIncome(incomeJaxb, incomeSrc);
                result.setIncomeGuid(newIncome.getGuid());
                
                incomesDao.save(newIncome);
                
            }
        } else if ("2".equals(changeStatus.getMeaning())) {
            // Отменить
            if (activeIncome == null) {
               
                // 2 - ошибка отмены, не существует
                result = new EntityResult(entityId, ErrorBean.RNP000502, null);
                               
            } else {
                
                // For example, with active income A for number N, a cancel makes A inactive and
                // saves a new active row B with status 2 and cancelIncGuid = A's guid; a later
                // cancel for N then finds B as active.
                Incomes newIncome = createIncome(incomeJaxb, incomeSrc);
                newIncome.setCancelIncGuid(activeIncome.getGuid());
                result.setIncomeGuid(newIncome.getGuid());
                
                activeIncome.setIsActive(false);
                incomesDao.update(activeIncome);
                
                // Flushes the deactivation to the database before the insert, so the old row is no
                // longer active when the new active row with the same incomeId is written.
                incomesDao.getCurrentSession().flush();
                incomesDao.save(newIncome);
            
                
            }
        }
        
        
        return result;
        
    }
    
    
    /**
     * Builds an unsaved Incomes with its rows; convertBank saves bank rows right away, and the
     * provider and charge lookups hit the database.
     */
    private Incomes createIncome(Income incomeJaxb, byte[] incomeSrc) {
        
        Incomes income = new Incomes();
        income.setGuid(UUID.randomUUID().toString());
        income.setIsActive(true);
        
        // The consolidated document number fills both incomeId and docNumber.
        income.setIncomeId(incomeJaxb.getConsDocNumber());
        income.setVersion(incomeJaxb.getVersion());

        Payee payee = incomeJaxb.getPayee();
        income.setPayeeInn(payee.getPayeeINN());
        income.setPayeeKpp(payee.getPayeeKPP());
        income.setPayeeName(payee.getPayeeName());
        
        // The payee bank account is optional; without it the account number and payee bank stay
        // unset.
        AccountType payeeBancAcc = payee.getPayeeBancAcc();
        if (payeeBancAcc != null) {
            income.setPayeeAccNumber(payeeBancAcc.getAccountNumber());
            income.setRnpIncBanksByPayeeBankGuid(convertBank(payeeBancAcc.getBank()));
        }
                
        if (StringUtils.isNotBlank(senderIdentifier)) {
            income.setCpProviders(cpProvidersDao.getByEbppId(senderIdentifier));
        }
        // Looked up on every call by the payee INN and KPP, unlike the CP provider above.
        income.setBsProviders(bsProvidersDao.getByInnAndKpp(payee.getPayeeINN(), payee.getPayeeKPP()));
        
        income.setOkato(incomeJaxb.getOKTMO());
        income.setKbk(incomeJaxb.getKBK());
                
        income.setDocNumber(incomeJaxb.getConsDocNumber());
        income.setDocDate(DateUtils.toDate(incomeJaxb.getConsDocDate()));
        income.setSrcDoc(incomeSrc);

        // Used without a null check, so missing payment identification data throws and that
        // document becomes RNP000500.
        PaymentIdentificationData paymentIdentificationData = incomeJaxb.getPaymentIdentificationData();
        income.setUfk(paymentIdentificationData.getUFK());
        
        BankType payerBank = paymentIdentificationData.getBank();
        
        if (payerBank != null)
            income.setRnpIncBanksByPayerBankGuid(convertBank(payerBank));
        
        // One timestamp serves as both register and creation date.
        Date current = new Date();
        income.setRegisterDate(current);
        income.setCreationDate(current);
        // True only for the exact string "1"; null or any other value gives false.
        income.setIsUncertain("1".equals(incomeJaxb.getIsUncertain()));
        
        ChangeStatus changeStatus = incomeJaxb.getChangeStatus();
        income.setReason(changeStatus.getReason());
        // Only meanings "1" and "2" reach here, so status is 1 or 2.
        income.setStatus(Integer.parseInt(changeStatus.getMeaning()));
        
        // Each IncomeItem becomes one IncomeRows child; a missing IncomeItems element throws.
        for (IncomeItem incomeItem : incomeJaxb.getIncomeItems().getIncomeItem()) {
            
            IncomeRows incomeRow = new IncomeRows();
            incomeRow.setGuid(UUID.randomUUID().toString());                    
            incomeRow.setAmount(incomeItem.getAmount().longValue());
            // Every row gets the fixed currency code "RUR" whatever the input says.
            incomeRow.setCurrencyCode("RUR");
            incomeRow.setSupplierBillNum(incomeItem.getSupplierBillID());
            incomeRow.setPmntDocDate(DateUtils.toDate(incomeItem.getPaymentDate()));
            incomeRow.setTransactionId(incomeItem.getTransactionID());
            incomeRow.setTransKind(incomeItem.getTransKind());
            incomeRow.setPurpose(incomeItem.getNarrative());

            // AccDoc is read without a null check, unlike Payer below.
            AccDoc accDoc = incomeItem.getAccDoc();
            
            incomeRow.setAccDocDate(DateUtils.toDate(accDoc.getAccDocDate()));
            incomeRow.setAccDocNo(accDoc.getAccDocNo());
                    
            Payer payer = incomeItem.getPayer();
            if (payer != null) {
                incomeRow.setPayerIdentifier(payer.getPayerIdentifier());
                incomeRow.setPayerAccNumber(payer.getPayerAccount());
                incomeRow.setPayerName(payer.getPayerName());
            }
            
            // Links the row to the charges found by its supplier bill number.
            incomeRow.setCharges(chargesDao.getByBillId(incomeRow.getSupplierBillNum()));
            
            income.addRow(incomeRow);
        }
        
        return income;
    }
    
    /**
     * Each call creates and saves a new bank row, so two incomes naming the same BIK get two
     * separate RnpIncBanks rows.
     */
    private RnpIncBanks convertBank(BankType bank) {
        
        RnpIncBanks payeeBank = new RnpIncBanks();
        
        payeeBank.setGuid(UUID.randomUUID().toString());
        payeeBank.setBik(bank.getBIK());
        payeeBank.setName(bank.getName());
        payeeBank.setSwift(bank.getSWIFT());
        payeeBank.setCorrBankAccount(bank.getCorrespondentBankAccount());
        
        rnpIncBanksDao.save(payeeBank);
        
        return payeeBank;
    }
    
}
