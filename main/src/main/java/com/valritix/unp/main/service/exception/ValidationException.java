/*
 * Checked exception with Exception's four usual constructors; callers must catch or declare it,
 * and it adds no state.
 */
package com.valritix.unp.main.service.exception;

public class ValidationException extends Exception {

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }
}
