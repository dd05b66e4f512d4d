package com.garravan.integration.cpi.entity.lock.exception;

import com.garravan.integration.common.exception.ClientIntegrationException;

/**
 * Cloud Integration refused a change because the artifact or package is locked (opened for
 * editing by someone).
 */
public class CpiEntityIsLockedException extends ClientIntegrationException {

    public CpiEntityIsLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
