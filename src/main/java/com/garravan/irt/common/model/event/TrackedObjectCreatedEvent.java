package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Date;

/**
 * Published when a tracked object was created (found new by the synchronization).
 */
public class TrackedObjectCreatedEvent extends TrackedObjectEvent {

    public TrackedObjectCreatedEvent(String initiator, Date eventDate, TrackedObject trackedObject, Agent agent, boolean batchMode) {
        super(initiator, eventDate, trackedObject, agent, batchMode);
    }
}
