/*
 * Abstract base for Dozer converters that keeps the mapping parameter in a ThreadLocal, so one
 * shared converter instance can hold a different parameter on each thread. setParameter stores a
 * value for the calling thread only. getParameter returns that value, or else falls back to the
 * base class's parameter and stores it for later calls on the same thread.
 */
package com.valritix.unp.main.converter;

import org.dozer.DozerConverter;

/**
 * Потокобезопасный конвертер,
 * может общатся с внешней средой через Thread-Local переменную parameter
 */
public abstract class ThreadSafeCustomParameterConverter<A, B> extends DozerConverter<A, B> {

    /**
     * Package-private, so classes in this package can read or clear the per-thread value directly.
     */
    ThreadLocal<String> threadLocalParameter = new ThreadLocal<>();

    public ThreadSafeCustomParameterConverter(Class<A> prototypeA, Class<B> prototypeB) {
        super(prototypeA, prototypeB);
    }

    public void setParameter(String parameter) {
        threadLocalParameter.set(parameter);
    }

    @Override
    public String getParameter() {
        String parameter = threadLocalParameter.get();
        // On a thread with no stored value, the base class's parameter is used and cached; if that
        // is also null, nothing useful is cached and the fallback repeats on the next call.
        if (parameter == null) {
           parameter = super.getParameter();
           setParameter(parameter);
        }
        return parameter;
    }
}
