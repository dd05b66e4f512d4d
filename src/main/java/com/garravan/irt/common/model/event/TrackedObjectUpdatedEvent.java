package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Date;

import lombok.Getter;

/**
 * Published when a new version of a tracked object was registered; carries the new and the
 * previous version.
 */
@Getter
public class TrackedObjectUpdatedEvent extends TrackedObjectEvent {

    private final TrackedObject previousTrackedObject;

    public TrackedObjectUpdatedEvent(String initiator, Date eventDate, TrackedObject trackedObject, TrackedObject previousTrackedObject,
                                     Agent agent, boolean batchMode) {
        super(initiator, eventDate, trackedObject, agent, batchMode);
        this.previousTrackedObject = previousTrackedObject;
    }
}
