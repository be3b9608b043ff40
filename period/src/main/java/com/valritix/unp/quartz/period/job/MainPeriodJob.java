/*
 * Records and runs export jobs over a date window, tracking each one as a job row whose status
 * goes from IN_PROC to SUCCESS or ERROR. Both public entry points call process, which saves the
 * job row first and then either runs the export on the calling thread or, for MANUAL jobs, checks
 * limits and hands it to the shared thread pool. The export calls the FenroNiaService three times,
 * once per entity kind, under one sender identity. A successful AUTO job moves the last export
 * date in a shared settings row, and that date is the upper limit for later MANUAL jobs.
 */
package com.valritix.unp.quartz.period.job;

import com.valritix.unp.dbaccess.dao.BsProvidersDao;
import com.valritix.unp.dbaccess.dao.RnpPeriodJobsDao;
import com.valritix.unp.dbaccess.dao.RnpPeriodSettingsDao;
import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.RnpPeriodJobs;
import com.valritix.unp.dbaccess.model.RnpPeriodSettings;
import com.valritix.unp.quartz.period.fenronia.FenroNiaService;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MainPeriodJob {

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    @Value("${ru.megar.scheduled.periodical.export.sender.identifier}")
    private String senderIdentifier;
    @Value("${ru.megar.scheduled.periodical.export.sender.role}")
    private String senderRole;

    @Autowired
    private RnpPeriodJobsDao rnpPeriodJobsDao;
    @Autowired
    private RnpPeriodSettingsDao rnpPeriodSettingsDao;
    @Autowired
    private BsProvidersDao bsProvidersDao;

    @Autowired
    private FenroNiaService fenroNiaService;

    /**
     * Cached pool shared by all calls: it starts threads as needed, so several MANUAL exports can
     * run at once.
     */
    private ExecutorService execService = Executors.newCachedThreadPool();

    /**
     * Scheduled entry point: it has no provider or user, so the export uses the configured sender
     * identity. Failures are only logged and never reach the caller.
     */
    public void doPeriodicalJob(String type, Date startDate, Date endDate) {
        try {
            process(type, startDate, endDate, null, null);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Like doPeriodicalJob, but it passes the provider and user on to the job row and the export.
     */
    public void doHandleJob(String type, Date startDate, Date endDate, String bsProviderGuid, String userGuid) {
        try {
            process(type, startDate, endDate, bsProviderGuid, userGuid);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    private void process(String type, Date startDate, Date endDate, String bsProviderGuid, String userGuid) {
        // The job row is saved before any checks, so a rejected request still leaves a row, which
        // updateJob marks ERROR with a reason.
        final String jobGuid = createNewJob(type, startDate, endDate, bsProviderGuid, userGuid);
        try {
            if ("MANUAL".equals(type)) {
                RnpPeriodSettings settings = rnpPeriodSettingsDao.getById("636cfd3a-6e83-45d4-9114-1dfdb7f2b50e");
                // The window may not pass the last AUTO export date, and the strict after lets it
                // end on that date. Example: last AUTO end 10:00 allows endDate 10:00 and rejects
                // 10:05. A missing settings row or null date throws here, and the catch below
                // stores the trace.
                if (endDate.after(settings.getLastExportDate())) {
                    updateJob(jobGuid, "ERROR", "Нельзя выполнять ручной экспорт сущностей с периодом больше, чем дата последнего запроса при выполнении автоматического периодического экспорта.", null);
                    return;
                }

                if (bsProviderGuid != null) {
                    BsProviders bsProvider = bsProvidersDao.getById(bsProviderGuid);
                    // The provider must exist, have isDuplicate set to true and have a non-blank
                    // sender id. doExport needs that sender id.
                    if (bsProvider == null || bsProvider.getIsDuplicate() == null || !bsProvider.getIsDuplicate() || StringUtils.isBlank(bsProvider.getUnifoSenderId())) {
                        updateJob(jobGuid, "ERROR", "Не соответствие участника для экспорта сущностей из ГИС ГМП.", null);
                        return;
                    }
                }

                // Runs in the background, so process returns while the job is still IN_PROC.
                // Errors in the export are recorded by doExportJob, not by the catch below.
                execService.execute(new Runnable() {
                    @Override
                    public void run() {
                        doExportJob(jobGuid, startDate, endDate, bsProviderGuid);
                    }
                });

            } else {
                // Non-MANUAL types get none of the checks above and run on the caller's thread.
                doExportJob(jobGuid, startDate, endDate, bsProviderGuid);
            }

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            updateJob(jobGuid, "ERROR", ExceptionUtils.getStackTrace(ex), null);
        }
    }

    /**
     * Sets the final status: SUCCESS with endDate as the export date, or ERROR with the stack
     * trace as the last response.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    final void doExportJob(String jobGuid, Date startDate, Date endDate, String bsProviderGuid) {
        try {
            doExport(jobGuid, startDate, endDate, bsProviderGuid);
            updateJob(jobGuid, "SUCCESS", null, endDate);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            updateJob(jobGuid, "ERROR", ExceptionUtils.getStackTrace(ex), null);
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    private void doExport(String jobGuid, Date startDate, Date endDate, String bsProviderGuid) {
        String resultSenderId = senderIdentifier;
        String resultSenderRole = senderRole;
        String resultOriginatorId = null;
        if (StringUtils.isNotBlank(bsProviderGuid)) {
            BsProviders bsProvider = bsProvidersDao.getById(bsProviderGuid);
            resultSenderRole = bsProvider.getUnifoSenderRole();
            resultSenderId = bsProvider.getUnifoSenderId();
            resultOriginatorId = bsProvider.getEbppId();
        }
        fenroNiaService.doExport(jobGuid, resultSenderId, resultSenderRole, resultOriginatorId, startDate, endDate, "PAYMENT");
        fenroNiaService.doExport(jobGuid, resultSenderId, resultSenderRole, resultOriginatorId, startDate, endDate, "PAYMENTMODIFIED");
        fenroNiaService.doExport(jobGuid, resultSenderId, resultSenderRole, resultOriginatorId, startDate, endDate, "ALLQUITTANCE");
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    private String createNewJob(String type, Date startDate, Date endDate, String bsProviderGuid, String userGuid) {
        RnpPeriodJobs periodJob = new RnpPeriodJobs();
        periodJob.setGuid(UUID.randomUUID().toString());
        periodJob.setInsertDate(new Date());
        periodJob.setType(type);
        periodJob.setStartDate(startDate);
        periodJob.setEndDate(endDate);
        periodJob.setStatus("IN_PROC");
        if (StringUtils.isNotBlank(bsProviderGuid)) {
            // the stored provider (none when missing): the job row refers to BS_PROVIDERS
            periodJob.setBsProviders(bsProvidersDao.getById(bsProviderGuid));
        }
        periodJob.setUserGuid(userGuid);
        rnpPeriodJobsDao.save(periodJob);

        return periodJob.getGuid();
    }

    /**
     * Sets the status and overwrites lastResponse only when a non-blank text is given, so a
     * SUCCESS update keeps any earlier response.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    private void updateJob(String jobGuid, String status, String lastResponse, Date lastExportDate) {
        RnpPeriodJobs periodJob = rnpPeriodJobsDao.getById(jobGuid);
        periodJob.setStatus(status);
        if (StringUtils.isNotBlank(lastResponse)) {
            periodJob.setLastResponse(lastResponse);
        }

        // если задание по расписанию, то обновляем поле lastExportDate в таблице
        if ("SUCCESS".equals(status) && "AUTO".equals(periodJob.getType())) {
            // The same fixed settings row that process reads for the MANUAL limit.
            RnpPeriodSettings settings = rnpPeriodSettingsDao.getById("636cfd3a-6e83-45d4-9114-1dfdb7f2b50e");
            settings.setLastExportDate(lastExportDate);
            rnpPeriodSettingsDao.update(settings);
        }
        rnpPeriodJobsDao.update(periodJob);

    }


}
