/*
 * Checked exception for a sender that is not active, so callers must catch or declare it. Its four
 * constructors pass through unchanged to Exception's.
 */
package com.valritix.unp.main.service.exception;

public class SenderNotActiveException extends Exception {

    public SenderNotActiveException() {
        super();
    }

    public SenderNotActiveException(String message) {
        super(message);
    }

    public SenderNotActiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public SenderNotActiveException(Throwable cause) {
        super(cause);
    }
}
