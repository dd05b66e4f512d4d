package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeLog;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A PI/PO directory object of the source system as it is prepared for a target system: the
 * prepared object, the object's name on the target, its current version there (null when it does
 * not exist or was not compared) and what the transport changes there.
 */
@Getter
@AllArgsConstructor
public class ProSourceObjectState<T> {

    private final T preparedObject;
    private final String targetObjectName;
    private final TrackedObject targetTrackedObject;
    private final T targetObject;
    private final ChangeLog changeLog;
}
