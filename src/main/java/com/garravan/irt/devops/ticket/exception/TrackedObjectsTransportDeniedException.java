/*
 * Application exception for tracked objects whose transport was refused. The refused objects go to
 * the superclass along with the message, and the getter reads them back.
 */
package com.garravan.irt.devops.ticket.exception;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.ticket.dto.response.DeniedTrackedObjectShortInfo;

import java.util.List;

public class TrackedObjectsTransportDeniedException extends ApplicationException {

    public TrackedObjectsTransportDeniedException(String message, List<DeniedTrackedObjectShortInfo> deniedObjects) {
        super(message, deniedObjects);
    }

    public List<DeniedTrackedObjectShortInfo> getDeniedObjects() {
        return (List<DeniedTrackedObjectShortInfo>) this.additionalData;
    }

}
