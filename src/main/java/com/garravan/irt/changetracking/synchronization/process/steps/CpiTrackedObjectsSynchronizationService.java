package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * The steps of a synchronization run particular to Cloud Integration agents: whether packages must
 * be synchronized first, the deployed artifacts of the tenant, and the object types to synchronize
 * additionally because synchronized objects refer to them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTrackedObjectsSynchronizationService {

    private final IntegrationContentClient integrationContentClient;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final CloudTpmTrackedObjectSynchronizationService cloudTpmTrackedObjectSynchronizationService;

    /**
     * Artifacts are read per package, so packages are synchronized before any artifact type (and
     * API packages before the other API Hub objects).
     */
    public boolean checkIfItNeedsToSynchronizePackages(Collection<TrackedObjectType> synchronizedObjectTypes) {
        if (synchronizedObjectTypes == null) {
            return false;
        }
        return synchronizedObjectTypes.stream().anyMatch(type -> type == TrackedObjectType.PACKAGE
            || type == TrackedObjectType.API_PACKAGE
            || TrackedObjectType.getCpiMainObjectTypes().contains(type)
            || TrackedObjectType.getApiHubObjectTypes().contains(type));
    }

    public boolean isItNeededToSynchronizePackages(@Body Collection<TrackedObjectType> objectTypes) {
        return checkIfItNeedsToSynchronizePackages(objectTypes);
    }

    /**
     * The artifacts deployed on the agent's tenant; none for other platforms.
     */
    public List<IntegrationContent> loadIntegrationRuntimeArtifactsForCpiAgent(@Header("agent") Agent agent) {
        if (agent.getPlatform() != Platform.CPI) {
            return new ArrayList<>();
        }
        return new ArrayList<>(integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContextCreationService.createRequestContext(agent)));
    }

    /**
     * The Cloud Integration and Trading Partner Management object types referred to by objects
     * synchronized in this run but not synchronized yet; their names are added to the filter. Only
     * a filtered run has such types: an unfiltered one synchronizes all objects anyway.
     */
    public List<TrackedObjectType> getObjectTypesWhichShouldBeSynchronizedAdditionally(
        @Header("agent") Agent agent,
        @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNames,
        @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        @Header("tpmObjectReferencesThatShouldBeSynchronized") Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized
    ) {
        if (agent.getPlatform() != Platform.CPI
            || !(trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter cpiFilter)
            || objectTypeToAlreadySynchronizedObjectNames == null) {
            return new ArrayList<>();
        }
        Set<TrackedObjectType> additionalTypes = new LinkedHashSet<>();
        if (artifactReferencesThatShouldBeSynchronized != null) {
            additionalTypes.addAll(cpiTrackedObjectSynchronizationService.getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
                objectTypeToAlreadySynchronizedObjectNames, artifactReferencesThatShouldBeSynchronized, cpiFilter
            ));
        }
        if (tpmObjectReferencesThatShouldBeSynchronized != null) {
            additionalTypes.addAll(cloudTpmTrackedObjectSynchronizationService.getCloudTpmObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
                objectTypeToAlreadySynchronizedObjectNames, tpmObjectReferencesThatShouldBeSynchronized, cpiFilter
            ));
        }
        if (!additionalTypes.isEmpty()) {
            log.info("Object types to synchronize additionally for agent {}: {}", agent.getSystemId(), additionalTypes);
        }
        return new ArrayList<>(additionalTypes);
    }
}
