package com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What the synchronization of one object type of one agent runs with: the type, the agent and the
 * flags of the run that force processing of objects that did not change.
 */
@Getter
@ToString
@AllArgsConstructor
public class ObjectTypeSynchronizationContext implements Serializable {

    private final TrackedObjectType objectType;

    @ToString.Exclude
    private final Agent agent;

    private final boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;

    private final boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;

    /**
     * Called from the synchronization route for each object type; absent flags count as false.
     */
    public static ObjectTypeSynchronizationContext createForType(
        TrackedObjectType objectType,
        Agent agent,
        Boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects,
        Boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects
    ) {
        return new ObjectTypeSynchronizationContext(
            objectType,
            agent,
            Boolean.TRUE.equals(forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects),
            Boolean.TRUE.equals(forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects)
        );
    }
}
