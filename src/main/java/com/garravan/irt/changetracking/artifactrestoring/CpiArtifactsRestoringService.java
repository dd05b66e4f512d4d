package com.garravan.irt.changetracking.artifactrestoring;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiImportedArchivesClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateImportedArchivesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateValueMappingRequest;
import com.garravan.irt.changetracking.artifactrestoring.dto.RestoreArtifactsRequest;
import com.garravan.irt.changetracking.artifactrestoring.dto.RestoreArtifactsResult;
import com.garravan.irt.common.dto.request.UploadDeletedArtifactsRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Uploads deleted Cloud Integration artifacts (iFlows, value mappings, script collections, message
 * mappings, function libraries, imported archives) again from the archives stored with their last
 * tracked versions, into their package or the package the request names (created when missing),
 * then synchronizes them. Runs in the background; the result is kept in "restoreArtifactsResultMap".
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiArtifactsRestoringService {

    private final AgentSearchService agentSearchService;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiValueMappingClient cpiValueMappingClient;
    private final CpiScriptCollectionClient cpiScriptCollectionClient;
    private final CpiMessageMappingClient cpiMessageMappingClient;
    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;
    private final CpiImportedArchivesClient cpiImportedArchivesClient;
    private final ProducerTemplate producerTemplate;

    /**
     * Checks the agent, registers the result and starts the restoring; returns the request id.
     */
    public String restoreDeletedArtifacts(String organizationId, UploadDeletedArtifactsRequest uploadDeletedArtifactsRequest) {
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(uploadDeletedArtifactsRequest.getAgentId(), organizationId);
        if (!agent.getPlatform().isCpi()) {
            throw new ApplicationException(String.format("Agent %s is not a Cloud Integration agent", agent.getSystemId()));
        }
        if (uploadDeletedArtifactsRequest.getTrackedObjectIds().isEmpty()) {
            throw new ApplicationException("No artifacts to restore are given");
        }
        String requestId = UUID.randomUUID().toString();
        RestoreArtifactsResult result = new RestoreArtifactsResult(requestId, organizationId);
        RestoreArtifactsRequest initialRequest = new RestoreArtifactsRequest();
        initialRequest.setAgentId(agent.getId());
        initialRequest.setTrackedObjectIds(new ArrayList<>(uploadDeletedArtifactsRequest.getTrackedObjectIds()));
        result.setInitialRequest(initialRequest);
        result.setArtifactIdToErrorMessage(new LinkedHashMap<>());
        result.setPackageNameToErrorMessage(new LinkedHashMap<>());
        result.setStage(RestoreArtifactsResult.Stage.PREPARING_DATA_FOR_ARTIFACTS_RESTORING);
        result.logProgress(String.format("Restoring of %d artifacts on %s is started", initialRequest.getTrackedObjectIds().size(), agent.getSystemId()));
        result.syncResult();

        Thread.ofVirtual().name("restore-artifacts-" + requestId)
            .start(() -> restoreArtifacts(agent, uploadDeletedArtifactsRequest.getPackageTechnicalName(), result));
        return requestId;
    }

    private void restoreArtifacts(Agent agent, String targetPackageTechnicalName, RestoreArtifactsResult result) {
        try {
            String organizationId = result.getOrganizationId();
            Map<String, List<TrackedObject>> packageToArtifacts = new LinkedHashMap<>();
            for (String trackedObjectId : result.getInitialRequest().getTrackedObjectIds()) {
                TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, false);
                if (trackedObject == null || !TrackedObjectType.getCpiObjectWithArchiveTypes().contains(trackedObject.getObjectType())
                    || !agent.getId().equals(trackedObject.getAgentId())) {
                    result.getArtifactIdToErrorMessage().put(trackedObjectId, "Not an artifact of the agent that can be restored");
                    continue;
                }
                String packageTechnicalName = StringUtils.defaultIfBlank(targetPackageTechnicalName, trackedObject.getSwcName());
                packageToArtifacts.computeIfAbsent(packageTechnicalName, key -> new ArrayList<>()).add(trackedObject);
            }

            result.setStage(RestoreArtifactsResult.Stage.RESTORING_ARTIFACTS);
            result.syncResult();
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            List<TrackedObject> restoredArtifacts = new ArrayList<>();
            for (Map.Entry<String, List<TrackedObject>> packageAndArtifacts : packageToArtifacts.entrySet()) {
                String packageExternalId;
                try {
                    packageExternalId = getOrCreatePackage(requestContext, packageAndArtifacts.getKey(), result);
                } catch (Exception ex) {
                    log.warn("Couldn't prepare package {} for restoring", packageAndArtifacts.getKey(), ex);
                    result.getPackageNameToErrorMessage().put(packageAndArtifacts.getKey(), ex.getMessage());
                    result.logProgress(Level.ERROR, String.format("Package '%s' can't be used: %s", packageAndArtifacts.getKey(), ex.getMessage()));
                    continue;
                }
                for (TrackedObject artifact : packageAndArtifacts.getValue()) {
                    try {
                        uploadArtifact(requestContext, artifact, packageAndArtifacts.getKey(), packageExternalId, organizationId);
                        restoredArtifacts.add(artifact);
                        result.logProgress(String.format("%s '%s' is uploaded to package '%s'",
                            artifact.getObjectType().getTitle(), artifact.getName(), packageAndArtifacts.getKey()));
                    } catch (Exception ex) {
                        log.warn("Couldn't restore artifact {}", artifact.getName(), ex);
                        result.getArtifactIdToErrorMessage().put(artifact.getName(), ex.getMessage());
                        result.logProgress(Level.ERROR, String.format("'%s' is not uploaded: %s", artifact.getName(), ex.getMessage()));
                    }
                    result.syncResult();
                }
            }

            if (!restoredArtifacts.isEmpty()) {
                result.setStage(RestoreArtifactsResult.Stage.POST_SYNCHRONIZATION);
                result.logProgress("Synchronization of the restored artifacts is requested");
                result.syncResult();
                requestSynchronization(agent, packageToArtifacts.keySet(), restoredArtifacts, organizationId);
            }
            boolean withErrors = !result.getArtifactIdToErrorMessage().isEmpty() || !result.getPackageNameToErrorMessage().isEmpty();
            if (restoredArtifacts.isEmpty()) {
                result.setStage(RestoreArtifactsResult.Stage.ARTIFACTS_UPLOADING_FAILED);
                result.setErrorMessage("No artifact was restored");
            } else {
                result.setStage(withErrors
                    ? RestoreArtifactsResult.Stage.ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS
                    : RestoreArtifactsResult.Stage.ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY);
            }
            result.logProgress(String.format("Restoring is finished: %d artifacts uploaded", restoredArtifacts.size()));
        } catch (Exception ex) {
            log.error("Restoring of artifacts {} failed", result.getRequestId(), ex);
            result.setStage(RestoreArtifactsResult.Stage.ARTIFACTS_UPLOADING_FAILED);
            result.setErrorMessage(ex.getMessage());
            result.logProgress(Level.ERROR, "Restoring failed: " + ex.getMessage());
        }
        result.syncResult();
    }

    private String getOrCreatePackage(RequestContext requestContext, String packageTechnicalName, RestoreArtifactsResult result) {
        if (StringUtils.isBlank(packageTechnicalName)) {
            throw new ApplicationException("The package of the artifacts is unknown");
        }
        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(requestContext, packageTechnicalName, false);
        if (integrationPackage != null) {
            return integrationPackage.getExternalId();
        }
        String packageExternalId = integrationPackageClient.createIntegrationPackage(requestContext, CreateOrUpdatePackageRequest.builder()
            .technicalName(packageTechnicalName)
            .displayName(packageTechnicalName)
            .shortDescription("Package of restored artifacts")
            .build());
        result.logProgress(String.format("Package '%s' is created", packageTechnicalName));
        return packageExternalId;
    }

    private void uploadArtifact(RequestContext requestContext, TrackedObject artifact, String packageTechnicalName,
                                String packageExternalId, String organizationId) {
        String archiveId = artifact.getDeserializedAdditionalData().getCpiArtifactArchiveId();
        BlobStoreEntry archive = archiveId != null ? blobStoreEntryDao.getDecompressedEntry(archiveId, organizationId) : null;
        if (archive == null || archive.getPayload() == null) {
            throw new ApplicationException(String.format("No archive of '%s' is stored", artifact.getName()));
        }
        byte[] bundledModel = archive.getPayload();
        String id = artifact.getName();
        String name = StringUtils.defaultIfBlank(artifact.getDisplayedName(), artifact.getName());
        switch (artifact.getObjectType()) {
            case CPI_IFLOW -> cpiIntegrationFlowClient.createIFlow(requestContext, CreateIFlowRequest.builder()
                .id(id).name(name).packageExternalId(packageExternalId).packageTechnicalName(packageTechnicalName).bundledModel(bundledModel).build());
            case VALUE_MAPPING -> cpiValueMappingClient.createValueMapping(requestContext, CreateValueMappingRequest.builder()
                .id(id).name(name).packageExternalId(packageExternalId).packageTechnicalName(packageTechnicalName).bundledModel(bundledModel).build());
            case SCRIPT_COLLECTION -> cpiScriptCollectionClient.createScriptCollection(requestContext, CreateScriptCollectionRequest.builder()
                .id(id).name(name).packageExternalId(packageExternalId).packageTechnicalName(packageTechnicalName).bundledModel(bundledModel).build());
            case CPI_MESSAGE_MAPPING -> cpiMessageMappingClient.createMessageMapping(requestContext, CreateMessageMappingRequest.builder()
                .id(id).name(name).packageExternalId(packageExternalId).packageTechnicalName(packageTechnicalName).bundledModel(bundledModel).build());
            case CPI_FUNCTION_LIBRARIES -> cpiFunctionLibrariesClient.createFunctionLibraries(requestContext, CreateFunctionLibrariesRequest.builder()
                .id(id).name(name).packageExternalId(packageExternalId).packageTechnicalName(packageTechnicalName).bundledModel(bundledModel).build());
            case CPI_IMPORTED_ARCHIVES -> cpiImportedArchivesClient.createImportedArchives(requestContext, CreateImportedArchivesRequest.builder()
                .id(id).name(name).packageExternalId(packageExternalId).packageTechnicalName(packageTechnicalName).bundledModel(bundledModel).build());
            default -> throw new ApplicationException(String.format("%s can't be restored", artifact.getObjectType()));
        }
    }

    private void requestSynchronization(Agent agent, Set<String> packageTechnicalNames, List<TrackedObject> artifacts, String organizationId) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createCpiRequestByRegistryFilter(Set.of(RegistryType.CLOUD_INTEGRATION));
        synchronizationRequest.setAgentId(agent.getId());
        synchronizationRequest.setOrganizationId(organizationId);
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        packageTechnicalNames.forEach(packageTechnicalName -> filter.addTrackedObjectName(packageTechnicalName, TrackedObjectType.PACKAGE));
        artifacts.forEach(artifact -> filter.addTrackedObjectName(artifact.getName(), artifact.getObjectType()));
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(filter);

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agent.getId());
        headers.put("organizationId", organizationId);
        headers.put("synchronizationRequest", synchronizationRequest);
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, ExchangePattern.InOnly, null, headers);
    }
}
