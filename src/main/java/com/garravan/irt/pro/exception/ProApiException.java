package com.garravan.irt.pro.exception;

/**
 * A call of a PI/PO API failed or its answer could not be read.
 */
public class ProApiException extends RuntimeException {

    public ProApiException(String message) {
        super(message);
    }

    public ProApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
