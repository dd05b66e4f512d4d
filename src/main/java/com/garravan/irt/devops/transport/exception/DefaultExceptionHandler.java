package com.garravan.irt.devops.transport.exception;

import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Records an unexpected error of the transport of one object: the object fails with the error's
 * message and the process goes on with the next object.
 */
@Slf4j
public class DefaultExceptionHandler {

    public void handleException(Exception ex, ObjectTransportContext objectTransportContext) {
        log.error("Transport of object failed: {}", ex.getMessage(), ex);
        objectTransportContext.setStatus(TransportProcessStatus.FAILED);
        objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
    }
}
