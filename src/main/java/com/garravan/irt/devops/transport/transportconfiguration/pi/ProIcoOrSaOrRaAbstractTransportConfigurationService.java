package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.AbstractTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.ChildObjectNameMappingInitializationService;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.util.ProTransportsEnvironmentConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.ObjectMapper;

/**
 * Transport configuration of integrated configurations, sender agreements and receiver
 * agreements, all keyed by a message header (sender party and component, interface, receiver
 * party and component). Their object name mapping has these six parts per landscape item; the
 * party and component names on a target come from the stored mapping of the sender or receiver
 * communication component, else from the business component or system configuration (scenario
 * mapping, when used), else the source names are kept.
 */
public abstract class ProIcoOrSaOrRaAbstractTransportConfigurationService extends ProAbstractTransportConfigurationService {

    private static final List<String> OBJECT_NAME_MAPPING_PARAMETERS = List.of(
        SENDER_PARTY_PARAMETER,
        SENDER_COMPONENT_PARAMETER,
        INTERFACE_NAME_PARAMETER,
        INTERFACE_NAMESPACE_PARAMETER,
        RECEIVER_PARTY_PARAMETER,
        RECEIVER_COMPONENT_PARAMETER
    );

    protected final ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService;
    protected final ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService;
    protected final ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService;

    protected ProIcoOrSaOrRaAbstractTransportConfigurationService(BlobStoreEntryDao blobStoreEntryDao,
                                                                  TransportConfigurationDao transportConfigurationDao,
                                                                  TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                                  AgentDao agentDao,
                                                                  LandscapeSearchService landscapeSearchService,
                                                                  ObjectMapper jsonObjectMapper,
                                                                  String serverUrl,
                                                                  boolean trimParametersInTransportConfiguration,
                                                                  ScenarioMappingSearchService scenarioMappingSearchService,
                                                                  ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService,
                                                                  ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService,
                                                                  TrackedObjectDao trackedObjectDao,
                                                                  TrackedObjectSearchService trackedObjectSearchService,
                                                                  TrackedObjectModelInitializationService trackedObjectModelInitializationService,
                                                                  ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService) {
        super(
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            jsonObjectMapper,
            serverUrl,
            trimParametersInTransportConfiguration,
            scenarioMappingSearchService,
            trackedObjectDao,
            trackedObjectSearchService,
            trackedObjectModelInitializationService
        );
        this.proBusinessComponentTransportConfigurationService = proBusinessComponentTransportConfigurationService;
        this.proBusinessSystemTransportConfigurationService = proBusinessSystemTransportConfigurationService;
        this.childObjectNameMappingInitializationService = childObjectNameMappingInitializationService;
    }

    /**
     * The six message header parts as parameters, in the order of the object name.
     */
    protected List<TransportConfigurationParameterMetadataAndValue> prepareTransportConfigurationParametersForIcoOrSaOrRaNameProperties(
        MessageHeaderID messageHeaderId,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> parameters = new ArrayList<>();
        parameters.add(createTransportConfigurationParameter(SENDER_PARTY_PARAMETER, messageHeaderId.getSenderPartyID(), parameterMetadataCreator));
        parameters.add(createTransportConfigurationParameter(SENDER_COMPONENT_PARAMETER, messageHeaderId.getSenderComponentID(), parameterMetadataCreator));
        parameters.add(createTransportConfigurationParameter(INTERFACE_NAME_PARAMETER, messageHeaderId.getInterfaceName(), parameterMetadataCreator));
        parameters.add(createTransportConfigurationParameter(INTERFACE_NAMESPACE_PARAMETER, messageHeaderId.getInterfaceNamespace(), parameterMetadataCreator));
        parameters.add(createTransportConfigurationParameter(RECEIVER_PARTY_PARAMETER, messageHeaderId.getReceiverPartyID(), parameterMetadataCreator));
        parameters.add(createTransportConfigurationParameter(RECEIVER_COMPONENT_PARAMETER, messageHeaderId.getReceiverComponentID(), parameterMetadataCreator));
        return parameters;
    }

    @Override
    protected Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        boolean useScenarioMapping = !landscape.isBinary() && ProTransportsEnvironmentConfig.USE_SCENARIO_MAPPING_BY_DEFAULT;
        Map<String, TransportConfigurationParameterData> existingParameters = Collections.emptyMap();
        if (existingTransportConfigurationData != null) {
            ProAbstractTransportConfigurationData existingProTransportConfigurationData = existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class);
            useScenarioMapping = existingProTransportConfigurationData.isUseScenarioMapping();
            existingParameters = existingProTransportConfigurationData.buildObjectNameMappingParametersMap();
        }
        Map<String, TransportConfigurationParameterMetadataAndValue> sourceParameters = new LinkedHashMap<>();
        for (TransportConfigurationParameterMetadataAndValue sourceParameter : sourceLandscapeItemParameters) {
            String parameterName = sourceParameter.getTransportConfigurationParameterMetadata().getParameterName();
            if (OBJECT_NAME_MAPPING_PARAMETERS.contains(parameterName)) {
                sourceParameters.put(parameterName, sourceParameter);
            }
        }
        String senderComponentName = componentName(sourceParameters, SENDER_PARTY_PARAMETER, SENDER_COMPONENT_PARAMETER);
        String receiverComponentName = componentName(sourceParameters, RECEIVER_PARTY_PARAMETER, RECEIVER_COMPONENT_PARAMETER);
        Map<String, CommunicationComponentID> senderComponentIds = targetComponentIds(landscape, senderComponentName, landscapeItemIdsProjection, useScenarioMapping, batchMode);
        Map<String, CommunicationComponentID> receiverComponentIds = targetComponentIds(landscape, receiverComponentName, landscapeItemIdsProjection, useScenarioMapping, batchMode);

        List<TransportConfigurationParameterData> objectNameMappingParameters = new ArrayList<>();
        for (String parameterName : OBJECT_NAME_MAPPING_PARAMETERS) {
            TransportConfigurationParameterMetadataAndValue sourceParameter = sourceParameters.get(parameterName);
            if (sourceParameter == null) {
                continue;
            }
            TransportConfigurationParameterData existingParameter = existingParameters.get(parameterName);
            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
            landscapeItemIdToValue.put(landscape.getSourceLandscapeItemId(), sourceParameter.getValue());
            for (LandscapeItem targetLandscapeItem : getTargetLandscapeItems(landscape, landscapeItemIdsProjection)) {
                String storedValue = existingParameter != null ? existingParameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId()) : null;
                String value = storedValue != null
                    ? storedValue
                    : initialTargetValue(parameterName, sourceParameter.getValue(), senderComponentIds.get(targetLandscapeItem.getId()), receiverComponentIds.get(targetLandscapeItem.getId()));
                landscapeItemIdToValue.put(targetLandscapeItem.getId(), value);
                if (StringUtils.isBlank(value) && StringUtils.isNotBlank(sourceParameter.getValue())) {
                    transportConfigurationValidationErrors.add(TransportConfigurationValidationError.builder()
                        .parameterKey(sourceParameter.getTransportConfigurationParameterMetadata().getParameterKey())
                        .landscapeItemId(targetLandscapeItem.getId())
                        .message(String.format("The %s on %s is empty", parameterName, targetLandscapeItem.getAgentSystemId()))
                        .build());
                }
            }
            objectNameMappingParameters.add(new TransportConfigurationParameterData(
                (AbstractTransportConfigurationParameterMetadata) sourceParameter.getTransportConfigurationParameterMetadata(),
                landscapeItemIdToValue
            ));
        }
        return objectNameMappingParameters;
    }

    /**
     * Keeps the transport-denied flag, the scenario mapping choice and the receiver projection of
     * an existing configuration.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected TransportConfigurationData buildTransportConfigurationData(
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
    ) {
        ProIcoTransportConfigurationData response = new ProIcoTransportConfigurationData();
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            response.setUseScenarioMapping(existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class).isUseScenarioMapping());
            if (existingTransportConfigurationData instanceof ProIcoTransportConfigurationData existingIcoTransportConfigurationData) {
                response.setReceiverProjectionConfigs(existingIcoTransportConfigurationData.getReceiverProjectionConfigs());
            }
        } else {
            response.setUseScenarioMapping(!landscape.isBinary() && ProTransportsEnvironmentConfig.USE_SCENARIO_MAPPING_BY_DEFAULT);
        }
        response.setObjectNameMappingParameters((List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems);
        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData,
                                                                                                  Landscape landscape) {
        Map<String, LandscapeItem> idToLandscapeItemMap = new LinkedHashMap<>();
        landscape.getLandscapeItems().forEach(landscapeItem -> idToLandscapeItemMap.put(landscapeItem.getId(), landscapeItem));
        enrichTransportConfigurationParameterDataList(
            idToLandscapeItemMap,
            ((ProAbstractTransportConfigurationData) transportConfigurationData).getObjectNameMappingParameters()
        );
    }

    /**
     * These objects hold no secret values.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(TransportConfigurationData transportConfigurationData,
                                                                           LandscapeItem sourceLandscapeItem,
                                                                           TransportConfiguration foundTransportConfiguration) {
        // no sensitive parameters here
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData,
                                                                              LandscapeItem sourceLandscapeItem) {
        // no sensitive parameters here
    }

    /**
     * The names come from the name mapping only; replacement rules do not apply to them.
     */
    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return Collections.emptyList();
    }

    @Override
    protected String buildObjectNameForLandscapeItem(List<TransportConfigurationParameterData> objectNameMappingParameters, String landscapeItemId) {
        return TrackedObject.extractName(MessageHeaderID.builder()
            .senderPartyID(StringUtils.defaultString(getObjectNameMappingValue(objectNameMappingParameters, SENDER_PARTY_PARAMETER, landscapeItemId)))
            .senderComponentID(StringUtils.defaultString(getObjectNameMappingValue(objectNameMappingParameters, SENDER_COMPONENT_PARAMETER, landscapeItemId)))
            .interfaceName(StringUtils.defaultString(getObjectNameMappingValue(objectNameMappingParameters, INTERFACE_NAME_PARAMETER, landscapeItemId)))
            .interfaceNamespace(StringUtils.defaultString(getObjectNameMappingValue(objectNameMappingParameters, INTERFACE_NAMESPACE_PARAMETER, landscapeItemId)))
            .receiverPartyID(StringUtils.defaultString(getObjectNameMappingValue(objectNameMappingParameters, RECEIVER_PARTY_PARAMETER, landscapeItemId)))
            .receiverComponentID(StringUtils.defaultString(getObjectNameMappingValue(objectNameMappingParameters, RECEIVER_COMPONENT_PARAMETER, landscapeItemId)))
            .build());
    }

    private String initialTargetValue(String parameterName,
                                      String sourceValue,
                                      CommunicationComponentID targetSenderComponentId,
                                      CommunicationComponentID targetReceiverComponentId) {
        return switch (parameterName) {
            case SENDER_PARTY_PARAMETER -> targetSenderComponentId != null ? targetSenderComponentId.getPartyID() : sourceValue;
            case SENDER_COMPONENT_PARAMETER -> targetSenderComponentId != null ? targetSenderComponentId.getComponentID() : sourceValue;
            case RECEIVER_PARTY_PARAMETER -> targetReceiverComponentId != null ? targetReceiverComponentId.getPartyID() : sourceValue;
            case RECEIVER_COMPONENT_PARAMETER -> targetReceiverComponentId != null ? targetReceiverComponentId.getComponentID() : sourceValue;
            default -> sourceValue;
        };
    }

    /**
     * Target landscape item id to the component's id there: the stored name mapping of the
     * component (business component or system), else the scenario mapped name when the scenario
     * mapping is used. Items with neither are left out (the source names are kept there).
     */
    private Map<String, CommunicationComponentID> targetComponentIds(Landscape landscape,
                                                                     String sourceComponentName,
                                                                     List<String> landscapeItemIdsProjection,
                                                                     boolean useScenarioMapping,
                                                                     boolean batchMode) {
        Map<String, CommunicationComponentID> landscapeItemIdToComponentId = new LinkedHashMap<>();
        if (sourceComponentName == null) {
            return landscapeItemIdToComponentId;
        }
        Map<String, String> storedNames = new LinkedHashMap<>(childObjectNameMappingInitializationService.initChildObjectNameMapping(
            landscape, TrackedObjectType.COMPONENT, sourceComponentName, landscapeItemIdsProjection, batchMode));
        childObjectNameMappingInitializationService.initChildObjectNameMapping(
            landscape, TrackedObjectType.SYSTEM, sourceComponentName, landscapeItemIdsProjection, batchMode
        ).forEach(storedNames::putIfAbsent);
        for (LandscapeItem targetLandscapeItem : getTargetLandscapeItems(landscape, landscapeItemIdsProjection)) {
            String targetComponentName = storedNames.get(targetLandscapeItem.getId());
            if (targetComponentName == null && useScenarioMapping) {
                ProBusinessSystemOrComponentAbstractTransportConfigurationService componentConfigurationService = isBusinessSystem(landscape, sourceComponentName)
                    ? proBusinessSystemTransportConfigurationService
                    : proBusinessComponentTransportConfigurationService;
                targetComponentName = componentConfigurationService.determineTargetTrackedObjectName(
                    landscape.getSourceAgentSystemId(),
                    targetLandscapeItem.getAgentSystemId(),
                    sourceComponentName,
                    componentConfigurationService.relatedObjectTypes().get(0),
                    landscape.getOrganizationId(),
                    batchMode
                );
            }
            if (targetComponentName != null) {
                landscapeItemIdToComponentId.put(targetLandscapeItem.getId(), TrackedObject.getCommunicationComponentIDFromName(targetComponentName));
            }
        }
        return landscapeItemIdToComponentId;
    }

    private boolean isBusinessSystem(Landscape landscape, String componentName) {
        return landscape.getSourceAgentId() != null
            && trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                componentName, TrackedObjectType.SYSTEM, landscape.getSourceAgentId(), landscape.getOrganizationId()) != null;
    }

    private static String componentName(Map<String, TransportConfigurationParameterMetadataAndValue> sourceParameters,
                                        String partyParameterName,
                                        String componentParameterName) {
        TransportConfigurationParameterMetadataAndValue componentParameter = sourceParameters.get(componentParameterName);
        if (componentParameter == null || StringUtils.isBlank(componentParameter.getValue())) {
            return null;
        }
        TransportConfigurationParameterMetadataAndValue partyParameter = sourceParameters.get(partyParameterName);
        return TrackedObject.extractName(CommunicationComponentID.builder()
            .partyID(partyParameter != null ? StringUtils.defaultString(partyParameter.getValue()) : "")
            .componentID(componentParameter.getValue())
            .build());
    }
}
