/*
 * Exposes the SOAP endpoint of the service interface and hands every incoming message, with its
 * data and the container-injected web service context, to the injected operation bean, which does
 * all of the processing.
 */
package com.valritix.unp.main.service;

import com.valritix.unp.main.service.operation.MainOperation;

import javax.annotation.Resource;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.gosuslugi.smev.rev120315.MessageType;
import ru.roskazna.fenronia._02000000.smevgisgmpservice.SmevFENRONIAService;

public class MainServiceImpl implements SmevFENRONIAService {

    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Injected by the JAX-WS container; it is passed on so the operation can reach request-scoped
     * details.
     */
    @Resource
    private WebServiceContext context;
    @Autowired
    private MainOperation mainOperation;

    /**
     * Передаёт входящее сообщение на обработку
     *
     * @param message сообщение
     * @param messageData данные сообщения
     */
    @Override
    public void fenroniaTransferMsg(Holder<MessageType> message, Holder<MessageDataType> messageData) {
        // JAX-WS treats Holder parameters as in/out, so any value the operation sets in them goes
        // back to the caller as the response.
        mainOperation.process(message, messageData, context);
    }
}
