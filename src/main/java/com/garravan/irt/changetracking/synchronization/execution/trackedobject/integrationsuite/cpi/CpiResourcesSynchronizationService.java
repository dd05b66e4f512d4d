package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectVersionWriter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Synchronizes the local resources (scripts, mappings, schemas, ...) and, for iFlows, the
 * externalized configuration of a Cloud Integration artifact after the artifact itself, and links
 * them to the artifact's version.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiResourcesSynchronizationService {

    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final TrackedObjectVersionWriter trackedObjectVersionWriter;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * When the resources need no synchronization (the artifact did not change), the resources
     * already linked to the artifact's stored version are reported as unchanged. Otherwise each
     * resource is synchronized on its own (a failure gives a failed result and does not stop the
     * others), and the resulting versions are linked to the artifact: to its new version, or, when
     * the artifact did not change, to its stored version (new resources only, unless links are
     * rebuilt forcefully).
     */
    public List<CttObjectSynchronizationResult> prepareAndSyncExternalConfigurationAndResources(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        ObjectVersionsPair objectVersionsPair,
        ProductLicense productLicense,
        Wrapper<LoadedCpiObjectResult> loadedArtifactResultHolder,
        Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        List<CpiExternalConfiguration> cpiExternalConfigurationList,
        boolean needToSynchronizeResources,
        boolean rebuildLinksForcefully,
        boolean needToAddToExistedTrackedObjects,
        boolean batchMode
    ) {
        List<CttObjectSynchronizationResult> results = new ArrayList<>();
        if (!needToSynchronizeResources) {
            TrackedObject storedVersion = objectVersionsPair.getOldVersionObject();
            if (storedVersion != null) {
                for (TrackedObject resource : trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
                    List.of(storedVersion.getId()), TrackedObjectType.getCpiLocalResourceTypes(), batchMode)) {
                    results.add(new CttObjectSynchronizationResult(resource.getId(), null, resource.getName(), resource.getObjectType(),
                        resource.getGroupId(), false, true, false));
                }
            }
            return results;
        }

        List<CttObjectSynchronizationResult> failedSynchronizationResults = new ArrayList<>();
        LoadedCpiObjectResult loadedCpiObjectResult = loadedArtifactResultHolder.getItem();
        List<ObjectVersionsPair> resourcePairs = new ArrayList<>();
        if (objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_DELETED || loadedCpiObjectResult != null) {
            resourcePairs.addAll(cpiTrackedObjectTypeSynchronizationService.prepareCpiResourcesObjectsForSync(
                agent,
                objectVersionsPair,
                loadedCpiObjectResult != null ? loadedCpiObjectResult.getCpiObjectModel() : null,
                failedSynchronizationResults,
                artifactReferencesThatShouldBeSynchronized
            ));
        }
        if (objectType == TrackedObjectType.CPI_IFLOW) {
            resourcePairs.addAll(cpiTrackedObjectTypeSynchronizationService.prepareCpiExternalConfigurationObjectsForSync(
                agent, objectVersionsPair, failedSynchronizationResults, cpiExternalConfigurationList
            ));
        }

        List<String> insertedResourceIds = new ArrayList<>();
        List<String> existedResourceIds = new ArrayList<>();
        for (ObjectVersionsPair resourcePair : resourcePairs) {
            try {
                results.add(cpiTrackedObjectSynchronizationService.syncResource(resourcePair, insertedResourceIds, existedResourceIds, productLicense));
            } catch (Exception ex) {
                TrackedObject resource = resourcePair.getNewVersionObject() != null ? resourcePair.getNewVersionObject() : resourcePair.getOldVersionObject();
                log.debug("Couldn't synchronize resource {} of {} registry, agent {}", resource.getName(), registryType.getTitle(), agent.getSystemId(), ex);
                results.add(new CttObjectSynchronizationResult(
                    resourcePair.getNewVersionObject() != null ? resourcePair.getNewVersionObject().getId() : null,
                    resourcePair.getOldVersionObject() != null ? resourcePair.getOldVersionObject().getId() : null,
                    resource.getName(),
                    resource.getObjectType(),
                    resource.getGroupId(),
                    resourcePair.getOldVersionObject() == null,
                    false,
                    false,
                    ExceptionUtils.getRootCauseMessage(ex)
                ));
            }
        }
        linkResourcesToArtifact(objectVersionsPair, insertedResourceIds, existedResourceIds, needToAddToExistedTrackedObjects, rebuildLinksForcefully, batchMode);
        results.addAll(failedSynchronizationResults);
        return results;
    }

    private void linkResourcesToArtifact(
        ObjectVersionsPair objectVersionsPair,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        boolean needToAddToExistedTrackedObjects,
        boolean rebuildLinksForcefully,
        boolean batchMode
    ) {
        if (objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_DELETED) {
            return;
        }
        TrackedObject artifactVersion;
        Set<String> resourceIdsToLink = new LinkedHashSet<>(insertedResourceIds);
        if (needToAddToExistedTrackedObjects) {
            artifactVersion = objectVersionsPair.getOldVersionObject();
            if (rebuildLinksForcefully) {
                resourceIdsToLink.addAll(existedResourceIds);
            }
        } else {
            artifactVersion = objectVersionsPair.getNewVersionObject();
            resourceIdsToLink.addAll(existedResourceIds);
        }
        if (artifactVersion == null || artifactVersion.getId() == null) {
            return;
        }
        for (String resourceId : resourceIdsToLink) {
            trackedObjectVersionWriter.addLinkIfNotExists(artifactVersion.getId(), resourceId, batchMode);
        }
    }
}
