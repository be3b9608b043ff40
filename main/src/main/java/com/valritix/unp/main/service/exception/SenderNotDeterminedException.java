/*
 * Checked exception for a sender that could not be determined. Its four constructors forward
 * message and cause unchanged to Exception's.
 */
package com.valritix.unp.main.service.exception;

public class SenderNotDeterminedException extends Exception {

    public SenderNotDeterminedException() {
        super();
    }

    public SenderNotDeterminedException(String message) {
        super(message);
    }

    public SenderNotDeterminedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SenderNotDeterminedException(Throwable cause) {
        super(cause);
    }
}
