package com.garravan.irt.common.exception;

import lombok.Getter;

/**
 * Base unchecked exception of the application. It may carry additional data for the handler
 * that reports it and tells whether the failed operation may be retried.
 */
@Getter
public class ApplicationException extends RuntimeException {

    /**
     * Data that subclasses expose through typed getters.
     */
    protected Object additionalData;

    private boolean retryable;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    public ApplicationException(String message, Object additionalData) {
        super(message);
        this.additionalData = additionalData;
    }
}
