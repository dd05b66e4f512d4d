package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.TrackedObject;

import java.util.Map;
import java.util.Set;

/**
 * The dependencies between runtime artifacts: for each tracked object id the artifacts that use it
 * (its parents, e.g. the iFlows using a script collection) and all artifacts it uses, directly or
 * through others.
 */
public record RuntimeArtifactDependencies(
    Map<String, Set<TrackedObject>> parentsByTrackedObjectId,
    Map<String, Set<TrackedObject>> allChildrenByTrackedObjectId
) {
}
