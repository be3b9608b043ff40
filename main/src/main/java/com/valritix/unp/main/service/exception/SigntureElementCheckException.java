/*
 * Checked exception for a failed check of a signature element. Its four constructors mirror
 * Exception's, forwarding message and cause as given.
 */
package com.valritix.unp.main.service.exception;

public class SigntureElementCheckException extends Exception {

    public SigntureElementCheckException() {
        super();
    }

    public SigntureElementCheckException(String message) {
        super(message);
    }

    public SigntureElementCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public SigntureElementCheckException(Throwable cause) {
        super(cause);
    }
}
