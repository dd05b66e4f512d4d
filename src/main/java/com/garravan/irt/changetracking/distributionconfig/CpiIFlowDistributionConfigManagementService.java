package com.garravan.irt.changetracking.distributionconfig;

import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.distributionconfig.dto.CreateDistributionConfigurationRequest;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateDistributionConfigurationSettingsRequest;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfigurationParameterData;
import com.garravan.irt.common.model.ctt.CpiIFlowMetaData;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Distribution configurations of Cloud Integration iFlows: a tracked object of type
 * CPI_IFLOW_DISTRIBUTION_CONFIG in the IRT registry whose payload is a {@link CpiIFlowDistributionConfig}
 * (JSON): the source iFlow, the target iFlow copies and the value of each externalized parameter
 * per copy. Changes of content (save, add, detach, restore) create a new version of the tracked
 * object; settings and the outcome of the last update of the targets are kept in the current one.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIFlowDistributionConfigManagementService {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final AgentSearchService agentSearchService;
    private final UserSearchService userSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final CpiIFlowDistributionTargetsUpdater cpiIFlowDistributionTargetsUpdater;

    /**
     * Creates the first version of the configuration of the source iFlow, with the source's
     * current externalized parameters and no targets; returns its id.
     */
    public String createCpiIFlowDistributionConfig(String organizationId, CreateDistributionConfigurationRequest request) {
        TrackedObject sourceIFlow = trackedObjectSearchService.getObjectByIdAndOrganizationId(request.getSourceIFlowTrackedObjectId(), organizationId, false);
        if (sourceIFlow == null || sourceIFlow.isDeleted() || !TrackedObjectType.CPI_IFLOW.equals(sourceIFlow.getObjectType())) {
            throw new ObjectNotFoundException(String.format("Can't find iFlow with id %s", request.getSourceIFlowTrackedObjectId()));
        }
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(sourceIFlow.getAgentId(), organizationId);
        String name = TrackedObject.buildNameForDistributionConfiguration(sourceIFlow.getName());
        if (trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
            name, TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG, agent.getId(), organizationId) != null) {
            throw new ApplicationException(String.format("iFlow '%s' has a distribution configuration already", sourceIFlow.getName()));
        }

        CpiIFlowDistributionConfig config = new CpiIFlowDistributionConfig();
        config.setSourceIFlowTechnicalName(sourceIFlow.getName());
        config.setCpiIFlowMetaDataList(new ArrayList<>());
        config.setTechnicalNameToActualObjectIdMap(new LinkedHashMap<>());
        config.setDeployUploadedObjects(request.isDeployUploadedObjects());
        config.setUpdateTargetObjectsAutomatically(request.isUpdateTargetObjectsAutomatically());
        List<CpiExternalConfiguration> sourceConfigurations = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
            requestContextCreationService.createRequestContext(agent), sourceIFlow.getName()
        );
        List<CpiIFlowDistributionConfigurationParameterData> parameters = new ArrayList<>();
        for (CpiExternalConfiguration sourceConfiguration : sourceConfigurations) {
            parameters.add(new CpiIFlowDistributionConfigurationParameterData(
                sourceConfiguration.parameterKey(), sourceConfiguration.parameterValue(), new LinkedHashMap<>()
            ));
        }
        config.setDistributionConfigurationParameters(parameters);

        TrackedObject trackedObject = CpiTrackedObjectsFactory.createCpiIFlowDistributionConfigTrackedObject(
            agent, sourceIFlow, userSearchService.retrieveCurrentUserName()
        );
        BlobStoreEntry payloadEntry = createPayloadEntry(config, name, organizationId);
        compress(payloadEntry);
        blobStoreEntryDao.insert(payloadEntry, false);
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObjectDao.insert(trackedObject, false);
        log.info("Distribution configuration {} of iFlow {} is created", trackedObject.getId(), sourceIFlow.getName());
        return trackedObject.getId();
    }

    public CpiIFlowDistributionConfig getCpiIFlowDistributionConfig(String organizationId, String cpiIFlowDistributionConfigurationId) {
        return readConfig(getConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId));
    }

    /**
     * Adds target iFlows; those without name or package, equal to the source, already targets or
     * existing iFlows of the tenant are skipped with a reason. Returns the id of the new version
     * and the reasons.
     */
    public Pair<String, List<String>> addIFlowsToCpiIFlowDistributionConfiguration(
        String organizationId, String cpiIFlowDistributionConfigurationId, List<CpiIFlowMetaData> cpiIFlowMetaDataList
    ) {
        TrackedObject trackedObject = getLatestConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId);
        CpiIFlowDistributionConfig config = readConfig(trackedObject);
        List<CpiIFlowMetaData> targets = config.getCpiIFlowMetaDataList() != null ? new ArrayList<>(config.getCpiIFlowMetaDataList()) : new ArrayList<>();
        List<String> skippedIFlowsReasonMessages = new ArrayList<>();
        for (CpiIFlowMetaData cpiIFlowMetaData : cpiIFlowMetaDataList) {
            String technicalName = StringUtils.trimToNull(cpiIFlowMetaData.getTechnicalName());
            String skipReason = null;
            if (technicalName == null || StringUtils.isBlank(cpiIFlowMetaData.getPackageTechnicalName())) {
                skipReason = String.format("'%s' has no technical name or package", cpiIFlowMetaData.getDisplayedName());
            } else if (technicalName.equals(config.getSourceIFlowTechnicalName())) {
                skipReason = String.format("'%s' is the source iFlow", technicalName);
            } else if (targets.stream().anyMatch(target -> technicalName.equals(target.getTechnicalName()))) {
                skipReason = String.format("'%s' is a target iFlow already", technicalName);
            } else if (trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                technicalName, TrackedObjectType.CPI_IFLOW, trackedObject.getAgentId(), organizationId) != null) {
                skipReason = String.format("iFlow '%s' exists on the tenant already", technicalName);
            }
            if (skipReason != null) {
                skippedIFlowsReasonMessages.add(skipReason);
                continue;
            }
            cpiIFlowMetaData.setTechnicalName(technicalName);
            cpiIFlowMetaData.setDisplayedName(StringUtils.defaultIfBlank(cpiIFlowMetaData.getDisplayedName(), technicalName));
            targets.add(cpiIFlowMetaData);
            for (CpiIFlowDistributionConfigurationParameterData parameter : config.getDistributionConfigurationParameters()) {
                parameter.getTechnicalNameToValue().putIfAbsent(technicalName, parameter.getSourceValue());
            }
        }
        config.setCpiIFlowMetaDataList(targets);
        return Pair.of(saveNewVersion(trackedObject, config), skippedIFlowsReasonMessages);
    }

    /**
     * Replaces the parameter values; returns the id of the new version.
     */
    public String saveCpiIFlowDistributionConfiguration(
        String organizationId, String cpiIFlowDistributionConfigurationId, List<CpiIFlowDistributionConfigurationParameterData> distributionConfigurationParameters
    ) {
        TrackedObject trackedObject = getLatestConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId);
        CpiIFlowDistributionConfig config = readConfig(trackedObject);
        config.setDistributionConfigurationParameters(new ArrayList<>(distributionConfigurationParameters));
        return saveNewVersion(trackedObject, config);
    }

    /**
     * Starts copying the source iFlow to the named target iFlows (all targets when no name is
     * given); returns the request id, or null when no target is selected.
     */
    public String createOrUpdateTargetIFlows(String organizationId, String cpiIFlowDistributionConfigurationId, List<String> iFlowNames) {
        TrackedObject trackedObject = getLatestConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId);
        CpiIFlowDistributionConfig config = readConfig(trackedObject);
        List<CpiIFlowMetaData> targets = config.getCpiIFlowMetaDataList() == null ? List.of() : config.getCpiIFlowMetaDataList().stream()
            .filter(target -> iFlowNames == null || iFlowNames.isEmpty() || iFlowNames.contains(target.getTechnicalName()))
            .toList();
        if (targets.isEmpty()) {
            return null;
        }
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(trackedObject.getAgentId(), organizationId);
        String requestId = UUID.randomUUID().toString();
        UpdateTargetIFlowsFromDistributionConfigurationResult result = new UpdateTargetIFlowsFromDistributionConfigurationResult(requestId, organizationId);
        result.setDistributionConfigurationId(trackedObject.getId());
        result.setTargetIFlowNames(targets.stream().map(CpiIFlowMetaData::getTechnicalName).toList());
        result.logProgress(String.format("Update of %d target iFlows of '%s' is started", targets.size(), config.getSourceIFlowTechnicalName()));
        result.syncResult();
        Thread.ofVirtual().name("distribution-config-" + requestId).start(() -> {
            cpiIFlowDistributionTargetsUpdater.updateTargetIFlows(agent, config, targets, result);
            saveOutcome(trackedObject, config, result);
        });
        return requestId;
    }

    /**
     * Removes a target iFlow (not the iFlow on the tenant) from the configuration; returns the id
     * of the new version.
     */
    public String detachTargetIFlowFromCpiIFlowDistributionConfig(String organizationId, String cpiIFlowDistributionConfigurationId, String targetIFlowName) {
        // the name may come as a JSON string
        String technicalName = StringUtils.strip(StringUtils.trimToEmpty(targetIFlowName), "\"");
        TrackedObject trackedObject = getLatestConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId);
        CpiIFlowDistributionConfig config = readConfig(trackedObject);
        List<CpiIFlowMetaData> targets = config.getCpiIFlowMetaDataList() != null ? new ArrayList<>(config.getCpiIFlowMetaDataList()) : new ArrayList<>();
        if (!targets.removeIf(target -> technicalName.equals(target.getTechnicalName()))) {
            throw new ApplicationException(String.format("'%s' is not a target iFlow of the distribution configuration", technicalName));
        }
        config.setCpiIFlowMetaDataList(targets);
        config.getDistributionConfigurationParameters().forEach(parameter -> parameter.getTechnicalNameToValue().remove(technicalName));
        if (config.getTechnicalNameToActualObjectIdMap() != null) {
            config.getTechnicalNameToActualObjectIdMap().remove(technicalName);
        }
        return saveNewVersion(trackedObject, config);
    }

    /**
     * Marks the latest version deleted; the versions stay and can be restored.
     */
    public void deleteCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId) {
        TrackedObject trackedObject = getLatestConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId);
        trackedObject.setDeleted(true);
        trackedObject.setLastChangeDate(new Date());
        trackedObject.setChangeBy(userSearchService.retrieveCurrentUserName());
        trackedObjectDao.update(trackedObject, false);
    }

    /**
     * Removes the configuration with all its versions from the change tracking.
     */
    public void deleteFromCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId) {
        TrackedObject trackedObject = getConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId);
        trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsByGroupIds(List.of(trackedObject.getGroupId()), organizationId, false);
    }

    /**
     * Makes the content of the given (deleted or older) version the latest, not deleted version;
     * returns its id.
     */
    public String restoreCpiIFlowDistributionConfiguration(String organizationId, String cpiIFlowDistributionConfigurationId) {
        TrackedObject trackedObject = getConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId);
        TrackedObject latestVersion = trackedObject.getNextVersionId() == null
            ? trackedObject
            : trackedObjectSearchService.findOneByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId).groupIds(List.of(trackedObject.getGroupId())).isLastObjects(true).build(), false
            ).orElseThrow(() -> new ObjectNotFoundException("Can't find the latest version of the distribution configuration"));
        if (!latestVersion.isDeleted() && latestVersion.getId().equals(trackedObject.getId())) {
            throw new ApplicationException("The distribution configuration is not deleted and is its latest version");
        }
        return saveNewVersion(latestVersion, readConfig(trackedObject));
    }

    public void updateCpiIFlowDistributionConfigurationSettings(String organizationId, UpdateDistributionConfigurationSettingsRequest request) {
        TrackedObject trackedObject = getLatestConfigTrackedObject(organizationId, request.getCpiIFlowDistributionConfigurationId());
        CpiIFlowDistributionConfig config = readConfig(trackedObject);
        config.setDeployUploadedObjects(request.isDeployUploadedObjects());
        config.setUpdateTargetObjectsAutomatically(request.isUpdateTargetObjectsAutomatically());
        updatePayload(trackedObject, config);
    }

    private TrackedObject getConfigTrackedObject(String organizationId, String cpiIFlowDistributionConfigurationId) {
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(cpiIFlowDistributionConfigurationId, organizationId, false);
        if (trackedObject == null || !TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG.equals(trackedObject.getObjectType())) {
            throw new ObjectNotFoundException(String.format("Can't find cpi iFlow distribution configuration with id %s", cpiIFlowDistributionConfigurationId));
        }
        return trackedObject;
    }

    /**
     * Content can only be changed on the latest, not deleted version.
     */
    private TrackedObject getLatestConfigTrackedObject(String organizationId, String cpiIFlowDistributionConfigurationId) {
        TrackedObject trackedObject = getConfigTrackedObject(organizationId, cpiIFlowDistributionConfigurationId);
        if (trackedObject.getNextVersionId() != null) {
            throw new ApplicationException("Only the latest version of a distribution configuration can be changed");
        }
        if (trackedObject.isDeleted()) {
            throw new ApplicationException("The distribution configuration is deleted; restore it first");
        }
        return trackedObject;
    }

    private CpiIFlowDistributionConfig readConfig(TrackedObject trackedObject) {
        BlobStoreEntry payloadEntry = trackedObject.getPayloadId() != null
            ? blobStoreEntryDao.getDecompressedEntry(trackedObject.getPayloadId(), trackedObject.getOrganizationId())
            : null;
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            throw new ApplicationException(String.format("Distribution configuration %s has no payload", trackedObject.getId()));
        }
        CpiIFlowDistributionConfig config = CpiIFlowDistributionConfig.getCpiIFlowDistributionConfigFromPayload(payloadEntry.getPayload());
        if (config.getDistributionConfigurationParameters() == null) {
            config.setDistributionConfigurationParameters(new ArrayList<>());
        }
        return config;
    }

    private String saveNewVersion(TrackedObject previousVersion, CpiIFlowDistributionConfig config) {
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(previousVersion.getAgentId(), previousVersion.getOrganizationId());
        TrackedObject newVersion = CpiTrackedObjectsFactory.createCpiIFlowDistributionConfigTrackedObject(
            agent, previousVersion.getName(), previousVersion.getSwcName(), userSearchService.retrieveCurrentUserName()
        );
        BlobStoreEntry payloadEntry = createPayloadEntry(config, previousVersion.getName(), previousVersion.getOrganizationId());
        trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(previousVersion, newVersion, payloadEntry, null, null, false);
        return newVersion.getId();
    }

    /**
     * Keeps the outcome of an update of the targets in the current version.
     */
    private void saveOutcome(TrackedObject trackedObject, CpiIFlowDistributionConfig config, UpdateTargetIFlowsFromDistributionConfigurationResult result) {
        try {
            config.setTargetIflowUploadErrorsMap(new LinkedHashMap<>(result.getTargetIflowUploadErrorsMap()));
            config.setTargetIflowDeploymentErrorsMap(new LinkedHashMap<>(result.getTargetIflowDeploymentErrorsMap()));
            config.setDeployedIFlows(new ArrayList<>(result.getDeployedIFlows()));
            config.setErrorMessage(result.getErrorMessage());
            updatePayload(trackedObject, config);
        } catch (Exception ex) {
            log.warn("Couldn't keep the outcome of {} in distribution configuration {}", result.getRequestId(), trackedObject.getId(), ex);
        }
    }

    private void updatePayload(TrackedObject trackedObject, CpiIFlowDistributionConfig config) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId());
        if (payloadEntry == null) {
            throw new ApplicationException(String.format("Distribution configuration %s has no payload", trackedObject.getId()));
        }
        payloadEntry.setCompressed(false);
        payloadEntry.setPayload(CpiIFlowDistributionConfig.getPayloadFromCpiIFlowDistributionConfig(config));
        compress(payloadEntry);
        blobStoreEntryDao.update(payloadEntry, false);
    }

    private static BlobStoreEntry createPayloadEntry(CpiIFlowDistributionConfig config, String name, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(CpiIFlowDistributionConfig.getPayloadFromCpiIFlowDistributionConfig(config));
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(Objects.requireNonNull(name));
        payloadEntry.getDeserializedAdditionalData().setExtension("json");
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    private static void compress(BlobStoreEntry payloadEntry) {
        try {
            payloadEntry.compress();
        } catch (IOException ex) {
            throw new ApplicationException("Can't compress the distribution configuration: " + ex.getMessage(), ex);
        }
    }
}
