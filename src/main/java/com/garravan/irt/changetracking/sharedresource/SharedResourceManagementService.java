package com.garravan.irt.changetracking.sharedresource;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult.Stage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shared CPI resources (resources used by several iFlows), kept as tracked objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SharedResourceManagementService implements SharedResourceManagementServiceFacade {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Creates a shared resource of the agent's IRT registry from the iFlow's resource under the
     * new name, or takes the given shared resource (with synchronizeSharedResource, a new version
     * of it with the resource's content), and links the resource to it. The result, kept under
     * the request id, names the stage reached.
     */
    public CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlow(
        @Body CreateOrAddSharedResourceToIFlowRequest request,
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId
    ) {
        CreateOrAddSharedResourceToIFlowResult result = new CreateOrAddSharedResourceToIFlowResult(requestId, organizationId);
        result.setInitialRequest(request);
        result.setIFlowId(request.getIntegrationFlowId());
        try {
            result.setStage(Stage.PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION);
            TrackedObject iFlow = trackedObjectSearchService.getObjectByIdAndOrganizationId(request.getIntegrationFlowId(), organizationId, false);
            TrackedObject resource = trackedObjectSearchService.getObjectByIdAndOrganizationId(request.getResourceId(), organizationId, false);
            if (iFlow == null || resource == null) {
                throw new ApplicationException(String.format("Can't find iFlow '%s' or its resource '%s'", request.getIntegrationFlowId(), request.getResourceId()));
            }
            request.setIFlowName(iFlow.getName());
            request.setPackageTechnicalName(iFlow.getSwcName());
            request.setIFlowGroupId(iFlow.getGroupId());
            request.setResourceGroupId(resource.getGroupId());

            result.setStage(Stage.CREATING_RESOURCE);
            TrackedObject sharedResource;
            if (request.isCreateNewResource()) {
                sharedResource = insertSharedResourceVersion(resource, null, request.getNewResourceName(), request.getSourcePiTrackedObjectId());
            } else {
                sharedResource = trackedObjectSearchService.getObjectByIdAndOrganizationId(request.getSharedResourceId(), organizationId, false);
                if (sharedResource == null) {
                    throw new ApplicationException(String.format("Can't find shared resource '%s'", request.getSharedResourceId()));
                }
                if (request.isSynchronizeSharedResource()) {
                    result.setStage(Stage.POST_SYNCHRONIZATION);
                    sharedResource = insertSharedResourceVersion(resource, trackedObjectSearchService.getLastVersionOfObjectByGroupId(sharedResource.getGroupId(), organizationId),
                        sharedResource.getName(), request.getSourcePiTrackedObjectId());
                }
            }
            request.setSharedResourceId(sharedResource.getId());
            request.setSharedResourceGroupId(sharedResource.getGroupId());

            result.setStage(Stage.LINKING_OBJECTS);
            TrackedObjectToTrackedObjectLink link = new TrackedObjectToTrackedObjectLink(sharedResource.getId(), resource.getId());
            if (!trackedObjectDao.isLinkToTrackedObjectExists(link, false)) {
                trackedObjectDao.addLinkToTrackedObject(link, false);
            }
            result.setStage(request.isCreateNewResource() ? Stage.SHARED_RESOURCE_IS_CREATED_SUCCESSFULLY : Stage.SHARED_RESOURCE_IS_LINKED_SUCCESSFULLY);
            result.logProgress(String.format("Resource '%s' of iFlow '%s' is linked to shared resource '%s'", resource.getName(), iFlow.getName(), sharedResource.getName()));
        } catch (RuntimeException ex) {
            log.error("Shared resource of iFlow {} couldn't be created or linked", request.getIntegrationFlowId(), ex);
            result.setStage(request.isCreateNewResource() ? Stage.CREATION_OF_SHARED_RESOURCE_FAILED : Stage.APPENDING_OF_SHARED_RESOURCE_FAILED);
            result.logProgress(ex.getMessage());
        }
        result.syncResult();
        return result;
    }

    /**
     * A version of a shared resource of the resource's agent with the resource's content: the
     * first of a new group, or the one after the given latest version.
     */
    private TrackedObject insertSharedResourceVersion(TrackedObject resource, TrackedObject latestVersion, String name, String sourcePiTrackedObjectId) {
        BlobStoreEntry resourcePayload = blobStoreEntryDao.getById(resource.getPayloadId(), false);
        BlobStoreEntry payload = new BlobStoreEntry();
        payload.setOrganizationId(resource.getOrganizationId());
        payload.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payload.setCreationDate(new Date());
        payload.setPayload(resourcePayload.getDecompressedPayload());
        payload.compressSuppressingIOException();
        blobStoreEntryDao.insert(payload, false);

        TrackedObject sharedResource = new TrackedObject();
        sharedResource.setOrganizationId(resource.getOrganizationId());
        sharedResource.setAgentId(resource.getAgentId());
        sharedResource.setGroupId(latestVersion == null ? UUID.randomUUID().toString() : latestVersion.getGroupId());
        sharedResource.setPreviousVersionId(latestVersion == null ? null : latestVersion.getId());
        sharedResource.setRevision(latestVersion == null ? 1 : latestVersion.getRevision() + 1);
        sharedResource.setRegistryType(RegistryType.IRT_REGISTRY);
        sharedResource.setObjectType(TrackedObject.getSharedObjectType(resource.getObjectType()));
        sharedResource.setName(name);
        sharedResource.setHash(resource.getHash());
        sharedResource.setChangeBy(resource.getChangeBy());
        sharedResource.setCreationDate(new Date());
        sharedResource.setLastChangeDate(new Date());
        sharedResource.setPayloadId(payload.getId());
        sharedResource.getDeserializedAdditionalData().setSourcePiTrackedObjectId(sourcePiTrackedObjectId);
        sharedResource.serializeAdditionalData();
        trackedObjectDao.insert(sharedResource, false);
        if (latestVersion != null) {
            latestVersion.setNextVersionId(sharedResource.getId());
            trackedObjectDao.update(latestVersion, false);
        }
        return sharedResource;
    }

    /**
     * Every version of the resource's group gets the PI object id; versions that already carry it
     * are not written again.
     */
    @Override
    @Transactional
    public void updateSourcePiTrackedObjectIdOfSharedResource(String sharedResourceGroupId, String sourcePiTrackedObjectId, String organizationId) {
        log.debug("#updateSourcePiTrackedObjectIdOfSharedResource: groupId = {}, sourcePiTrackedObjectId = {}, organizationId = {}",
            sharedResourceGroupId, sourcePiTrackedObjectId, organizationId);
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(organizationId);
        searchCriteria.setGroupIds(Collections.singletonList(sharedResourceGroupId));
        List<TrackedObject> sharedResourceVersions = trackedObjectDao.searchByCriteria(searchCriteria, false);
        for (TrackedObject sharedResourceVersion : sharedResourceVersions) {
            TrackedObject.AdditionalData additionalData = sharedResourceVersion.getDeserializedAdditionalData();
            if (Objects.equals(additionalData.getSourcePiTrackedObjectId(), sourcePiTrackedObjectId)) {
                continue;
            }
            additionalData.setSourcePiTrackedObjectId(sourcePiTrackedObjectId);
            sharedResourceVersion.serializeAdditionalData();
            trackedObjectDao.update(sharedResourceVersion, false);
        }
    }
}
