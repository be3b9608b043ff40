/*
 * Checked exception with no fields of its own. Its four constructors pass message and cause
 * unchanged to Exception, and callers must catch or declare it.
 */
package com.valritix.unp.main.service.exception;

public class SenderWrongOrgTypeException extends Exception {

    public SenderWrongOrgTypeException() {
        super();
    }

    public SenderWrongOrgTypeException(String message) {
        super(message);
    }

    public SenderWrongOrgTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SenderWrongOrgTypeException(Throwable cause) {
        super(cause);
    }
}
