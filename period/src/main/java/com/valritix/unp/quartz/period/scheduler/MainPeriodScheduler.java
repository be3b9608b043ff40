/*
 * Runs a periodic export on a cron rule taken from properties: it loads one period-settings row,
 * builds a time window that starts just after the last export date and lasts the configured
 * interval, and passes that window to the period job only once the window end, plus the configured
 * delay, has passed. It also holds an HTTP helper that reads the configured endpoint as text,
 * parses it as JSON and maps its "result" field to "0" or "error".
 */
package com.valritix.unp.quartz.period.scheduler;

import com.valritix.unp.dbaccess.dao.RnpPeriodSettingsDao;
import com.valritix.unp.dbaccess.model.RnpPeriodSettings;
import com.valritix.unp.quartz.period.job.MainPeriodJob;

import fr.opensagres.xdocreport.document.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MainPeriodScheduler {

    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
    private RnpPeriodSettingsDao rnpPeriodSettingsDao;

    @Autowired
    private MainPeriodJob mainPeriodJob;

    @Value("${ru.megar.scheduled.periodical.export.sender.identifier}")
    private String senderIdentifier;

    @Value("${ru.megar.scheduled.periodical.export.endpoint.url}")
    private String endpointUrl;

    /**
     * Both timeouts are in milliseconds and feed URLConnection in readUrl, where 0 means wait
     * indefinitely.
     */
    @Value("${ru.megar.scheduled.periodical.export.receive.timeout.milliseconds}")
    private int receiveTimeout;

    @Value("${ru.megar.scheduled.periodical.export.connection.timeout.milliseconds}")
    private int connectionTimeout;

    /**
     * Основной метод, вызываемый по расписанию
     */
    @Scheduled(cron="${ru.megar.scheduled.periodical.export.cron.rule}")
    public void doSchedule(){
        // Any exception from the period job, such as a missing settings row or null dates, is
        // logged with its stack trace instead of leaving this method.
        try {
            doPeriodJob();
        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Выгрузка за следующий интервал, если он уже завершился с учётом задержки
     */
    @Transactional
    private void doPeriodJob(){
        RnpPeriodSettings settings = rnpPeriodSettingsDao.getById("636cfd3a-6e83-45d4-9114-1dfdb7f2b50e");
        Date currentDate = new Date();
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTime(currentDate);
        // Delay and interval are counted in seconds; for example, now 12:00:00 with delay 300
        // gives a cutoff of 11:55:00.
        currentDateCal.add(Calendar.SECOND,  settings.getDelay() * -1);
        Date currentDateMinusDelay  = currentDateCal.getTime();
        Date lastExportDate = settings.getLastExportDate();
        Calendar lastExportDateCal = Calendar.getInstance();
        lastExportDateCal.setTime(lastExportDate);
        // For example, a last export of 11:00:00 with interval 3600 gives an end of 12:00:00.
        lastExportDateCal.add(Calendar.SECOND, settings.getInterval());
        Date endDate = lastExportDateCal.getTime();

        // With those numbers the end is after 11:55:00, so the run is skipped; it proceeds once
        // now reaches 12:05:00, and an end equal to the cutoff also proceeds.
        if (endDate.after(currentDateMinusDelay)){
            return;
        }
        lastExportDateCal = Calendar.getInstance();
        lastExportDateCal.setTime(lastExportDate);
        // Starting 1 ms after the last export keeps that instant out of the new window, giving
        // 11:00:00.001 here.
        lastExportDateCal.add(Calendar.MILLISECOND, 1);
        Date startDate = lastExportDateCal.getTime();
        // One window is handled per run; if the last export date is left unchanged, the next run
        // computes the same window again.
        mainPeriodJob.doPeriodicalJob("AUTO", startDate,endDate);
    }

    /**
     * Сделать HTTP вызов
     */
    private String doHandleJob(){
        //--- Вызов сервиса через HTTP
        try {
            // If "result" is not a String, the cast throws and the catch below returns "error".
            JSONObject json = new JSONObject(readUrl(endpointUrl));

            //--- Получаем признак успешности (0 = ok)
            String result = (String) json.get("result");

            //--- Вернем результирующую строку
            if ("0".equals(result)){
                return "0";
            }else{
                log.error("[error] result = '{}'.", result);
                return "error";
            }
        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
            return "error";
        }
    }

    /**
     * Получим результат из HTTP вызова
     */
    private String readUrl(String urlString) throws Exception {
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(connectionTimeout);
            con.setReadTimeout(receiveTimeout);
            // Uses the platform default charset to decode the response.
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            int read;
            char[] chars = new char[1024];
            while ((read = reader.read(chars)) != -1) {
                buffer.append(chars, 0, read);
            }

            return buffer.toString();
        } finally {
            // Closes a null reader without error when the connection fails before it is created;
            // the original exception still reaches the caller.
            IOUtils.closeQuietly(reader);
        }
    }

}
