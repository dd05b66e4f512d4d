package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.irt.common.exception.ApplicationException;

import lombok.Getter;

/**
 * Signals that B2B objects reference MIG/MAG versions that no longer exist in the Integration Suite.
 * Carries, besides the message passed to {@link ApplicationException}, a multi-line listing of every
 * such reference.
 */
@Getter
public class MissingIntegrationAdvisoryReferenceException extends ApplicationException {

    /** Multi-line listing of the missing advisory references, one per line. */
    private final String multiLineMessage;

    /**
     * message goes to the parent exception. multiLineMessage is kept separately for display and is
     * not validated.
     */
    public MissingIntegrationAdvisoryReferenceException(String message, String multiLineMessage) {
        super(message);
        this.multiLineMessage = multiLineMessage;
    }
}
