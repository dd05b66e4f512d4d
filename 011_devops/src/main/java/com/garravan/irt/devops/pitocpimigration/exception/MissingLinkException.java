package com.garravan.irt.devops.pitocpimigration.exception;

/**
 * TODO-DOC MissingLinkException.
 */
public class MissingLinkException extends RuntimeException {

    public MissingLinkException(String message) {
        super(message);
    }

    public MissingLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
