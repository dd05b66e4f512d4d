package com.garravan.integration.common.exception;

/**
 * A request to an SAP system failed or its answer could not be read.
 */
public class ClientIntegrationException extends RuntimeException {

    public ClientIntegrationException(String message) {
        super(message);
    }

    public ClientIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
