package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * One target transport item with everything around it: its transport and landscape, the source
 * and previous landscape items and tracked objects (the previous one is the version to upload),
 * and the target agent, with a lookup of the object's current version on the target.
 */
@Getter
@Builder
@AllArgsConstructor
@ToString(of = {"transport", "targetTransportItem"})
public class TransportEntitiesContext {

    private final Transport transport;
    private final Landscape landscape;
    private final TransportItem sourceTransportItem;
    private final TransportItem targetTransportItem;
    private final LandscapeItem sourceLandscapeItem;
    private final LandscapeItem prevLandscapeItem;
    private final LandscapeItem targetLandscapeItem;
    private final TrackedObject sourceTrackedObject;
    private final TrackedObject prevTrackedObject;
    private final Agent targetAgent;
    private final TargetTrackedObjectFinder targetTrackedObjectFinder;

    /**
     * The latest not deleted version of the object named so on the target agent, of the source
     * object's type; null when there is none.
     */
    public TrackedObject findTargetTrackedObject(String targetObjectName, boolean initPayload, boolean batchMode) {
        return targetTrackedObjectFinder.find(targetAgent, targetObjectName, sourceTrackedObject.getObjectType(), initPayload, batchMode);
    }

    /**
     * Looks up an object version on a target agent.
     */
    @FunctionalInterface
    public interface TargetTrackedObjectFinder {
        TrackedObject find(Agent targetAgent,
                           String objectName,
                           TrackedObjectType objectType,
                           boolean initPayload,
                           boolean batchMode);
    }
}
