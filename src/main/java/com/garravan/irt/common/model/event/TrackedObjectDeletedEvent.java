package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Date;

/**
 * Published when a tracked object was deleted (no longer found by the synchronization).
 */
public class TrackedObjectDeletedEvent extends TrackedObjectEvent {

    public TrackedObjectDeletedEvent(String initiator, Date eventDate, TrackedObject trackedObject, Agent agent, boolean batchMode) {
        super(initiator, eventDate, trackedObject, agent, batchMode);
    }
}
