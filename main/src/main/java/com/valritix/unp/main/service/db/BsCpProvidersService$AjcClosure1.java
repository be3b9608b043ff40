/*
 * Wraps a call to the sender check as an AspectJ around-closure, so the transactional aspect can
 * run the check body and hand back a null result.
 */
package com.valritix.unp.main.service.db;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Замыкание для выполнения checkSender внутри транзакционного аспекта
 */
public class BsCpProvidersService$AjcClosure1 extends AroundClosure {

    public BsCpProvidersService$AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        // The sender identifier and the operation type are read from the stored state at indexes 1
        // and 2; the target service comes from the run arguments.
        Object[] state = super.state;
        ((BsCpProvidersService) args[0]).checkSenderBody((String) state[1], state[2]);
        return null;
    }
}
