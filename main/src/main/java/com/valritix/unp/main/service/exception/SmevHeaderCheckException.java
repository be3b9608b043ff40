/*
 * Checked exception for a failed Smev header check. Its four constructors forward message and
 * cause straight to Exception.
 */
package com.valritix.unp.main.service.exception;

public class SmevHeaderCheckException extends Exception {

    public SmevHeaderCheckException() {
        super();
    }

    public SmevHeaderCheckException(String message) {
        super(message);
    }

    public SmevHeaderCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmevHeaderCheckException(Throwable cause) {
        super(cause);
    }
}
