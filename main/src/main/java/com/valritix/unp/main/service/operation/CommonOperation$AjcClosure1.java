/*
 * Lets around advice resume the static package-saving body: run casts the first argument to the
 * operation and takes the request text from state slot one.
 */
package com.valritix.unp.main.service.operation;

import org.aspectj.runtime.internal.AroundClosure;

public class CommonOperation$AjcClosure1 extends AroundClosure {
    public CommonOperation$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return CommonOperation.createAsyncPackageBody((CommonOperation) args[0], (String) state[1]);
    }
}
