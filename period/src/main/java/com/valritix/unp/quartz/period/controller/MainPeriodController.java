/*
 * Exposes a GET endpoint that runs the period job by hand for a date range and user, optionally
 * limited to one provider, and reports the outcome as a one-key JSON object. The job runs on the
 * request thread, so the response returns only after it finishes or throws.
 */
package com.valritix.unp.quartz.period.controller;

import com.valritix.unp.quartz.period.job.MainPeriodJob;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MainPeriodController {
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
    private MainPeriodJob mainPeriodJob;

    /**
     * Both dates must match dd.MM.yyyy HH:mm:ss.SSS, with milliseconds; values that fail to bind
     * are rejected by Spring before this method runs.
     */
    @RequestMapping(value = "start.json", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String start(@RequestParam(value = "startDate", required = true) @DateTimeFormat(pattern = "dd.MM.yyyy HH:mm:ss.SSS") Date startDate,
                        @RequestParam(value = "endDate", required = true) @DateTimeFormat(pattern = "dd.MM.yyyy HH:mm:ss.SSS") Date endDate,
                        @RequestParam(value = "userGuid", required = true) String userGuid,
                        @RequestParam(value = "providerGuid", required = false) String providerGuid,
                        HttpSession session,
                        HttpServletRequest request
    ) {
        Gson gson = new Gson();
        Map<String, String> result = new HashMap<String, String>();
        try {
            // Blank or absent providerGuid becomes null, so whitespace and empty strings reach the
            // job as no provider.
            mainPeriodJob.doHandleJob("MANUAL", startDate, endDate, StringUtils.isBlank(providerGuid)?null:providerGuid, userGuid);
            result.put("result", "0");
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // The stack trace replaces the result value, so anything other than "0" means failure.
            result.put("result", ExceptionUtils.getStackTrace(ex));
        }
        return gson.toJson(result);
    }
}
