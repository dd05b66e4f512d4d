package com.garravan.irt.common.exception;

/**
 * Thrown when no SWC mapping is stored for an agent.
 */
public class SwcMappingNotFoundException extends ApplicationException {

    public SwcMappingNotFoundException(String message) {
        super(message);
    }

    public SwcMappingNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
