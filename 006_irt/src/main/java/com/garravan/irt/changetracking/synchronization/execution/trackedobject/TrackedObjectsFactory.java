package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

/**
 * Base of the factories that build tracked objects from the objects of an SAP system.
 */
public abstract class TrackedObjectsFactory {

    /**
     * Records the system id of the agent the object was read from in the object's additional data.
     */
    protected static void setSystemIdToAdditionalData(TrackedObject trackedObject, Agent agent) {
        trackedObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
    }
}
