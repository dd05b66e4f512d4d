package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

/**
 * Published when an iFlow version was synchronized, so that its documentation is requested.
 *
 * @param trackedObject  the synchronized iFlow version
 * @param isForceSync    request the documentation even when it looks up to date
 * @param agent          the iFlow's agent
 * @param organizationId organization of the agent
 * @param batchMode      whether the synchronization runs on batch SQL sessions
 */
public record IflowDocumentationRequestCreationEvent(
    TrackedObject trackedObject,
    boolean isForceSync,
    Agent agent,
    String organizationId,
    boolean batchMode
) {
}
