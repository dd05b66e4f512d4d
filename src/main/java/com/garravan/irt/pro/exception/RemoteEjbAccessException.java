package com.garravan.irt.pro.exception;

/**
 * A call of a PI/PO remote EJB failed: naming, session, creation or the call itself.
 */
public class RemoteEjbAccessException extends RuntimeException {

    public RemoteEjbAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
