package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * The iFlow a test message is sent to is not (yet) deployed on the tenant; the sending route
 * redelivers the message while the deployment finishes.
 */
public class IFlowIsNotDeployedException extends ApplicationException {

    public IFlowIsNotDeployedException(String message) {
        super(message);
    }
}
