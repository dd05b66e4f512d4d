package com.garravan.irt.common.exception;

/**
 * Thrown when no alert rule matches.
 */
public class RuleNotFoundException extends ApplicationException {

    public RuleNotFoundException(String message) {
        super(message);
    }

    public RuleNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
