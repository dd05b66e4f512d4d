package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.common.model.transport.AbstractTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.util.ReplacementRule;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import tools.jackson.databind.ObjectMapper;

/**
 * Template of the transport configuration of one kind of object (iFlow, API proxy ...): the
 * object's current parameters in the source system, merged with the values stored for the target
 * landscape items, give the {@link CurrentTransportConfiguration}. Subclasses say where the
 * parameters come from and how the object is named in each landscape item.
 */
@Slf4j
public abstract class CommonTransportConfigurationService {

    protected final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    protected final TrackedObjectDao trackedObjectDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TransportConfigurationDao transportConfigurationDao;
    protected final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    protected final AgentDao agentDao;
    protected final LandscapeSearchService landscapeSearchService;
    protected final ObjectMapper jsonObjectMapper;
    protected final String serverUrl;
    protected final boolean trimParametersInTransportConfiguration;

    protected CommonTransportConfigurationService(TrackedObjectModelInitializationService trackedObjectModelInitializationService,
                                                  TrackedObjectDao trackedObjectDao,
                                                  BlobStoreEntryDao blobStoreEntryDao,
                                                  TransportConfigurationDao transportConfigurationDao,
                                                  TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                  AgentDao agentDao,
                                                  LandscapeSearchService landscapeSearchService,
                                                  ObjectMapper jsonObjectMapper,
                                                  String serverUrl,
                                                  boolean trimParametersInTransportConfiguration) {
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.agentDao = agentDao;
        this.landscapeSearchService = landscapeSearchService;
        this.jsonObjectMapper = jsonObjectMapper;
        this.serverUrl = serverUrl;
        this.trimParametersInTransportConfiguration = trimParametersInTransportConfiguration;
    }

    public abstract List<TrackedObjectType> relatedObjectTypes();

    public abstract CurrentTransportConfiguration getCurrentTransportConfiguration(String landscapeId,
                                                                                   String trackedObjectId,
                                                                                   List<String> landscapeItemIdsProjection,
                                                                                   String organizationId,
                                                                                   boolean batchMode);

    public abstract Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject);

    public abstract String determineTargetTrackedObjectName(String sourceSystemId,
                                                            String targetSystemId,
                                                            String sourceTrackedObjectName,
                                                            TrackedObjectType objectType,
                                                            String organizationId,
                                                            boolean batchMode);

    public abstract List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator
    );

    public abstract Object getObjectWhichContainsParameters(TrackedObject trackedObject, boolean batchMode);

    public abstract Object getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode);

    protected abstract Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(Landscape landscape,
                                                                                 List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
                                                                                 TransportConfigurationData existingTransportConfigurationData,
                                                                                 List<String> landscapeItemIdsProjection,
                                                                                 TrackedObject sourceTrackedObject,
                                                                                 List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
                                                                                 boolean batchMode);

    protected abstract Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        boolean batchMode
    );

    protected abstract TransportConfigurationData buildTransportConfigurationData(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode
    );

    protected abstract void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData,
                                                                                                           Landscape landscape);

    protected abstract void encryptSecretParametersIfTransportConfigurationWasFound(TransportConfigurationData transportConfigurationData,
                                                                                    LandscapeItem sourceLandscapeItem,
                                                                                    TransportConfiguration foundTransportConfiguration);

    protected abstract void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData,
                                                                                       LandscapeItem sourceLandscapeItem);

    protected abstract void validateTransportConfigurationData(Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData);

    protected abstract List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData);

    /**
     * The stored configuration of the object's group in the landscape, if any.
     */
    public Optional<TransportConfiguration> findStoredTransportConfiguration(String landscapeId, String trackedObjectGroupId, boolean batchMode) {
        return transportConfigurationDao
            .getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(landscapeId, Collections.singletonList(trackedObjectGroupId), batchMode)
            .stream()
            .findFirst();
    }

    /**
     * Merges the object's current parameters with the stored configuration into the current
     * configuration.
     */
    protected CurrentTransportConfiguration buildCurrentTransportConfiguration(
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        Object objectWhichContainsParameters,
        List<String> landscapeItemIdsProjection,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        List<TransportConfigurationValidationError> validationErrors = new ArrayList<>();
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters =
            fetchActualTransportConfigurationParameters(objectWhichContainsParameters, transportConfigurationParameterMetadataCreator);

        Optional<TransportConfiguration> foundTransportConfiguration =
            findStoredTransportConfiguration(landscape.getId(), sourceTrackedObject.getGroupId(), batchMode);
        TransportConfigurationData existingTransportConfigurationData = foundTransportConfiguration
            .map(TransportConfiguration::getDeserializedAdditionalData)
            .map(TransportConfiguration.AdditionalData::getTransportConfigurationData)
            .orElse(null);

        Object objectUsedToBuildObjectNamesMapping = getObjectUsedToBuildObjectNamesMappingBetweenSystems(
            landscape, sourceLandscapeItemParameters, existingTransportConfigurationData, landscapeItemIdsProjection,
            sourceTrackedObject, validationErrors, batchMode
        );
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToObjectMetadataMap =
            buildLandscapeItemToTransportConfigurationObjectMetadataMap(landscape, objectUsedToBuildObjectNamesMapping, batchMode);
        TransportConfigurationData transportConfigurationData = buildTransportConfigurationData(
            landscape, sourceLandscapeItemParameters, landscapeItemToObjectMetadataMap, objectUsedToBuildObjectNamesMapping,
            existingTransportConfigurationData, landscapeItemIdsProjection, sourceTrackedObject, validationErrors,
            transportConfigurationParameterMetadataCreator, batchMode
        );

        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        if (foundTransportConfiguration.isPresent()) {
            encryptSecretParametersIfTransportConfigurationWasFound(transportConfigurationData, sourceLandscapeItem, foundTransportConfiguration.get());
        } else {
            encryptSecretParametersIfTransportConfigurationWasNotFound(transportConfigurationData, sourceLandscapeItem);
        }
        validateTransportConfigurationData(landscape, sourceTrackedObject, transportConfigurationData);
        enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(transportConfigurationData, landscape);

        CurrentTransportConfiguration currentTransportConfiguration = new CurrentTransportConfiguration();
        currentTransportConfiguration.setTransportConfigurationData(transportConfigurationData);
        currentTransportConfiguration.setLandscapeItemToTransportConfigurationObjectMetadataMap(landscapeItemToObjectMetadataMap);
        currentTransportConfiguration.setValidationErrors(
            validationErrors.stream().map(TransportConfigurationValidationError::getMessage).collect(Collectors.toList())
        );
        return currentTransportConfiguration;
    }

    /**
     * One parameter entry per current source parameter: the source landscape item gets the
     * current value, each target landscape item (in the projection, when given) the value stored
     * for it, or the source value when the parameter inherits from the source and nothing is
     * stored.
     */
    protected List<TransportConfigurationParameterData> initializeTransportConfigurationParameters(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        Map<String, TransportConfigurationParameterData> storedParameters = new LinkedHashMap<>();
        for (TransportConfigurationParameterData storedParameter : TransportConfigurationParameters.of(existingTransportConfigurationData)) {
            if (storedParameter.getTransportConfigurationParameterMetadata() != null) {
                storedParameters.put(storedParameter.getTransportConfigurationParameterMetadata().getParameterKey(), storedParameter);
            }
        }
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        List<TransportConfigurationParameterData> parameters = new ArrayList<>();
        for (TransportConfigurationParameterMetadataAndValue sourceParameter : sourceLandscapeItemParameters) {
            TransportConfigurationParameterMetadata metadata = sourceParameter.getTransportConfigurationParameterMetadata();
            TransportConfigurationParameterData storedParameter = storedParameters.get(metadata.getParameterKey());
            AbstractTransportConfigurationParameterMetadata parameterMetadata = storedParameter != null
                && storedParameter.getTransportConfigurationParameterMetadata() != null
                ? storedParameter.getTransportConfigurationParameterMetadata()
                : (AbstractTransportConfigurationParameterMetadata) metadata;

            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
            String sourceValue = trim(sourceParameter.getValue());
            landscapeItemIdToValue.put(sourceLandscapeItem.getId(), sourceValue);
            for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(targetLandscapeItem.getId())) {
                    continue;
                }
                String storedValue = storedParameter != null ? storedParameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId()) : null;
                if (storedValue != null) {
                    landscapeItemIdToValue.put(targetLandscapeItem.getId(), trim(storedValue));
                } else if (parameterMetadata.isInheritFromSource()) {
                    landscapeItemIdToValue.put(targetLandscapeItem.getId(), sourceValue);
                }
            }
            parameters.add(new TransportConfigurationParameterData(parameterMetadata, landscapeItemIdToValue));
        }
        return parameters;
    }

    /**
     * Applies the landscape's replacement rules to the target values: a rule maps the value it has
     * for the source landscape item to the value it has for each target landscape item; SUBSTRING
     * replaces every occurrence, REGEX the matches of the source value as a pattern.
     */
    protected void applyReplacementStrategy(Landscape landscape, CurrentTransportConfiguration currentTransportConfiguration) {
        List<ReplacementRule> replacementRules = landscape.getDeserializedAdditionalData().getReplacementRules();
        if (CollectionUtils.isEmpty(replacementRules) || currentTransportConfiguration.getTransportConfigurationData() == null) {
            return;
        }
        String sourceLandscapeItemId = landscape.getSourceLandscapeItemId();
        for (TransportConfigurationParameterData parameter : getParamsForReplacementStrategy(currentTransportConfiguration.getTransportConfigurationData())) {
            for (Map.Entry<String, String> entry : parameter.getLandscapeItemIdToValue().entrySet()) {
                if (entry.getKey().equals(sourceLandscapeItemId) || entry.getValue() == null) {
                    continue;
                }
                String value = entry.getValue();
                for (ReplacementRule replacementRule : replacementRules) {
                    Map<String, String> ruleParameters = replacementRule.getParameters();
                    if (ruleParameters == null) {
                        continue;
                    }
                    String searchValue = ruleParameters.get(sourceLandscapeItemId);
                    String replacement = ruleParameters.get(entry.getKey());
                    if (StringUtils.isEmpty(searchValue) || replacement == null) {
                        continue;
                    }
                    value = replacementRule.getRuleType() == ReplacementRule.ReplacementRuleType.REGEX
                        ? value.replaceAll(searchValue, replacement)
                        : value.replace(searchValue, replacement);
                }
                entry.setValue(value);
            }
        }
    }

    /**
     * Drops the values of landscape items that no longer belong to the landscape.
     */
    protected void enrichTransportConfigurationParameterDataList(Map<String, LandscapeItem> idToLandscapeItemMap,
                                                               List<TransportConfigurationParameterData> transportConfigurationParameterDataList) {
        if (transportConfigurationParameterDataList == null) {
            return;
        }
        for (TransportConfigurationParameterData parameterData : transportConfigurationParameterDataList) {
            parameterData.getLandscapeItemIdToValue().keySet().removeIf(landscapeItemId -> !idToLandscapeItemMap.containsKey(landscapeItemId));
        }
    }

    /**
     * Stores the configuration for the object's group in the landscape when none is stored yet.
     */
    public void createTransportConfigurationTrackedObjectIfNecessary(String organizationId,
                                                                     String currentUserName,
                                                                     Landscape landscape,
                                                                     TrackedObject sourceTrackedObject,
                                                                     TransportConfigurationData transportConfigurationData) {
        boolean batchMode = false;
        if (findStoredTransportConfiguration(landscape.getId(), sourceTrackedObject.getGroupId(), batchMode).isPresent()) {
            return;
        }
        TransportConfiguration transportConfiguration = new TransportConfiguration();
        transportConfiguration.setId(UUID.randomUUID().toString());
        transportConfiguration.setLandscapeId(landscape.getId());
        transportConfiguration.setTrackedObjectGroupId(sourceTrackedObject.getGroupId());
        transportConfiguration.setTrackedObjectId(sourceTrackedObject.getId());
        transportConfiguration.setTransportDenied(transportConfigurationData != null && transportConfigurationData.isTransportDenied());
        TransportConfiguration.AdditionalData additionalData = new TransportConfiguration.AdditionalData();
        additionalData.setTransportConfigurationData(transportConfigurationData);
        transportConfiguration.setAdditionalData(TransportConfiguration.serializeAdditionalData(additionalData));
        transportConfigurationDao.insert(transportConfiguration, batchMode);
        log.debug("Transport configuration of {} in landscape {} created by {} in organization {}",
            sourceTrackedObject.getName(), landscape.getName(), currentUserName, organizationId);
    }

    private String trim(String value) {
        return trimParametersInTransportConfiguration && value != null ? value.trim() : value;
    }
}
