package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Base of the events published when a tracked object version is created, updated or deleted.
 */
@Getter
@AllArgsConstructor
@ToString
public abstract class TrackedObjectEvent {

    /**
     * What caused the change, e.g. "Synchronization".
     */
    private final String initiator;

    private final Date eventDate;

    /**
     * The new version (for a deletion: the deleted version).
     */
    private final TrackedObject trackedObject;

    private final Agent agent;

    private final boolean batchMode;
}
