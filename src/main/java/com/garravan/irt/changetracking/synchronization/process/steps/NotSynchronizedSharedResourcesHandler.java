package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.model.Agent;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Reports the artifacts that synchronized iFlows refer to (shared script collections, message
 * mappings, ...) but that the run could not synchronize: they stay in the set of references after
 * the additional synchronization, and each becomes a warning of the run.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NotSynchronizedSharedResourcesHandler {

    private final TrackedObjectsSynchronizationProcessManager processManager;

    public void checkNotSynchronizedSharedResources(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized
    ) {
        if (CollectionUtils.isEmpty(artifactReferencesThatShouldBeSynchronized)) {
            return;
        }
        for (ArtifactReference artifactReference : artifactReferencesThatShouldBeSynchronized) {
            String warning = String.format(
                "Referenced %s %s of package %s was not synchronized",
                artifactReference.getType(), artifactReference.getBundleSymbolicName(), artifactReference.getPackageTechnicalName()
            );
            log.debug("{} (agent {})", warning, agent.getSystemId());
            processManager.addWarningToSynchronizationResult(synchronizationId, warning);
        }
    }
}
