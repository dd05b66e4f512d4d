package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The integration objects of the iFlows of a Cloud Integration agent: one IFLOW integration object
 * for each latest, not deleted iFlow of the agent, keyed by the hash of its technical name, with
 * its package, version and deployment state from the synchronized iFlow. An object whose iFlow is
 * gone is marked deleted, one whose iFlow is back is restored. The iFlow objects found new, changed
 * or gone are returned, so that the B2B scenarios which use them are synchronized too.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIntegrationObjectsSynchronizationService {

    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    @Transactional
    public SyncObjectsContainer syncWithAgent(Agent agent) {
        log.debug("#syncWithAgent: agent={}", agent.getSystemId());
        boolean batchMode = false;
        SyncObjectsContainer container = new SyncObjectsContainer();
        SyncObjectsContainer.SyncObjectsContainerEntry<CpiIntegrationObjectData> iflows = container.getIntegrationFlows();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedIFlows = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
            .filter(trackedObject -> !trackedObject.isDeleted())
            .toList();

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setInitObjectData(true);
        Map<String, IntegrationObject> existingObjects = new HashMap<>();
        integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode).stream()
            .filter(integrationObject -> integrationObject.getObjectData() instanceof CpiIntegrationObjectData)
            .forEach(integrationObject -> existingObjects.put(integrationObject.getHash(), integrationObject));

        for (TrackedObject trackedIFlow : trackedIFlows) {
            IntegrationObject integrationObject = existingObjects.remove(CpiIntegrationObjectData.buildHash(trackedIFlow.getName()));
            if (integrationObject == null) {
                iflows.getToInsert().add(createIntegrationObject(agent, trackedIFlow, batchMode));
                continue;
            }
            CpiIntegrationObjectData objectData = integrationObject.getCpiIntegrationObjectData();
            boolean changed = integrationObject.isDeleted()
                || !Objects.equals(objectData.getDeserializedAdditionalData().getTrackedObjectId(), trackedIFlow.getId())
                || !Objects.equals(objectData.getStatus(), trackedIFlow.getDeserializedAdditionalData().getRuntimeStatus());
            fillObjectData(objectData, trackedIFlow);
            cpiIntegrationObjectDataDao.update(objectData, batchMode);
            integrationObject.setTitle(objectData.getTitle());
            integrationObject.setTrackedObjectGroupId(trackedIFlow.getGroupId());
            integrationObject.setLastSynchronizationDate(new Date());
            integrationObject.setDeleted(false);
            integrationObjectDao.update(integrationObject, batchMode);
            if (changed) {
                iflows.getToUpdate().add(objectData);
            }
        }

        List<IntegrationObject> objectsWithoutIFlow = existingObjects.values().stream()
            .filter(integrationObject -> !integrationObject.isDeleted())
            .toList();
        if (!objectsWithoutIFlow.isEmpty()) {
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByIds(
                objectsWithoutIFlow.stream().map(IntegrationObject::getId).toList(), new Date(), batchMode);
            objectsWithoutIFlow.forEach(integrationObject -> iflows.getToDelete().add(integrationObject.getCpiIntegrationObjectData()));
        }
        return container;
    }

    private CpiIntegrationObjectData createIntegrationObject(Agent agent, TrackedObject trackedIFlow, boolean batchMode) {
        IntegrationObject integrationObject = new IntegrationObject();
        CpiIntegrationObjectData objectData = new CpiIntegrationObjectData();
        objectData.setIntegrationObjectId(integrationObject.getId());
        objectData.setCreationDate(new Date());
        fillObjectData(objectData, trackedIFlow);

        integrationObject.setOrganizationId(agent.getOrganizationId());
        integrationObject.setAgentId(agent.getId());
        integrationObject.setAgentSystemId(agent.getSystemId());
        integrationObject.setHash(CpiIntegrationObjectData.buildHash(trackedIFlow.getName()));
        integrationObject.setTitle(objectData.getTitle());
        integrationObject.setTrackedObjectGroupId(trackedIFlow.getGroupId());
        integrationObject.setLastSynchronizationDate(new Date());
        integrationObject.setObjectType(IntegrationObjectType.IFLOW);
        integrationObject.setObjectData(objectData);
        integrationObject.setHcpObjectDataId(objectData.getId());

        cpiIntegrationObjectDataDao.insert(objectData, batchMode);
        integrationObjectDao.insert(integrationObject, batchMode);
        return objectData;
    }

    /**
     * The iFlow's ids, names, package and version, its deployment on the tenant's runtime (as the
     * synchronization read it) and whether it has a parallel multicast not yet saved again; the
     * settings a user gave the object stay.
     */
    private static void fillObjectData(CpiIntegrationObjectData objectData, TrackedObject trackedIFlow) {
        TrackedObject.AdditionalData iflowData = trackedIFlow.getDeserializedAdditionalData();
        objectData.setExternalId(trackedIFlow.getExternalId());
        objectData.setTechnicalName(trackedIFlow.getName());
        objectData.setDisplayedName(trackedIFlow.getDisplayedName());
        objectData.setDescription(iflowData.getArtifactDescription());
        objectData.setVersion(trackedIFlow.getVersion());
        objectData.setPackageName(iflowData.getPackageDisplayedName());
        objectData.setStatus(iflowData.getRuntimeStatus());
        objectData.setDeployed(iflowData.getRuntimeStatus() != null);
        objectData.setDeployedBy(iflowData.getDeployedBy());
        objectData.setDeploymentDate(iflowData.getDeployedOn());
        objectData.setModifiedBy(trackedIFlow.getChangeBy());
        objectData.setModificationDate(trackedIFlow.getLastChangeDate());
        CpiIntegrationObjectData.AdditionalData additionalData = objectData.getDeserializedAdditionalData();
        additionalData.setTrackedObjectId(trackedIFlow.getId());
        additionalData.setPackageTechnicalName(iflowData.getPackageTechnicalName());
        additionalData.setPackageExternalId(iflowData.getPackageExternalId());
        additionalData.setIntegrationFlowTitle(objectData.getTitle());
        additionalData.setHasParallelMulticastAndNotUpdatedManuallyYet(iflowData.isHasParallelMulticastAndNotUpdatedManuallyYet());
        objectData.serializeAdditionalData();
    }
}
