/*
 * Signs each outgoing SOAP request with an SMEV security header and stores the signed request on
 * its scheduled job. handleMessage serializes the SAAJ envelope to UTF-8, passes the bytes to
 * cryptoServiceClient.createSmevHeaderSecurity, parses the returned bytes and puts them in place
 * of the SOAP part. The signed envelope is then serialized again and written through updateJob as
 * the last request of the job whose GUID the message carries under "GIS_GMP_JOB_GUID".
 */
package com.valritix.unp.quartz.period.fenronia.interceptor;

import com.valritix.unp.dbaccess.dao.RnpPeriodJobsDao;
import com.valritix.unp.dbaccess.model.RnpPeriodJobs;

import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * Интерцептор, добавляющий в заголовок исходящего сообщения security-блок СМЭВ
 *
 */
public class SecurityOutInterceptor extends BaseInterceptor {

    @Autowired
    private RnpPeriodJobsDao rnpPeriodJobsDao;

    public SecurityOutInterceptor() {
        // Registers the interceptor in the PRE_PROTOCOL_ENDING phase of the CXF chain.
        super(Phase.PRE_PROTOCOL_ENDING);
    }

    private static final String FENRONIA_TRANSFER_MSG_DATA_ELEMENT         = "MessageData";
    private static final String FENRONIA_TRANSFER_MSG_DATA_ELEMENT_NS      = "http://smev.gosuslugi.ru/rev120315";

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        try {
            SOAPMessage soapMess = message.getContent(SOAPMessage.class);
            SOAPEnvelope soapEnvelope = soapMess.getSOAPPart().getEnvelope();
            
            // создание и положение в заголовок запроса security-блока
            byte[] signed = cryptoServiceClient.createSmevHeaderSecurity(nodeToString(soapEnvelope).getBytes("UTF-8"));
            soapMess.getSOAPPart().setContent(new DOMSource(parse(signed)));
            soapMess.saveChanges();
            String jobGuid = (String)message.get("GIS_GMP_JOB_GUID");
            // The envelope is read again after the replacement so that the stored request includes
            // the security block.
            updateJob(jobGuid, nodeToString(soapMess.getSOAPPart().getEnvelope()));
        } catch (Exception e) {
            // Any failure is logged and rethrown as a CXF Fault, including a null job from
            // getById, which fails on the setter call.
            logger.error(e.getMessage(), e);
            throw new Fault(e);
        }
    }

    /**
     * Сохраняет в задании расписания последний отправленный запрос.
     * @param jobGuid
     * @param lastRequest
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor={Exception.class})
    private void updateJob(String jobGuid, String lastRequest) {
        RnpPeriodJobs periodJob = rnpPeriodJobsDao.getById(jobGuid);
        periodJob.setLastRequest(lastRequest);
        rnpPeriodJobsDao.update(periodJob);
    }
    
}
