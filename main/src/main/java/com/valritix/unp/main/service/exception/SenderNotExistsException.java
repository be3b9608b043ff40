/*
 * Checked exception for a sender that does not exist. Each constructor hands its message and cause
 * unchanged to Exception.
 */
package com.valritix.unp.main.service.exception;

public class SenderNotExistsException extends Exception {

    public SenderNotExistsException() {
        super();
    }

    public SenderNotExistsException(String message) {
        super(message);
    }

    public SenderNotExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public SenderNotExistsException(Throwable cause) {
        super(cause);
    }
}
