package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.AbstractTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProBusinessComponentTransportConfigurationData;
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
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.ObjectMapper;

/**
 * Transport configuration of business systems and business components (communication
 * components): the object name mapping has a party and a component name per landscape item. A
 * target name is the stored one, else the one the scenario mapping gives (when used), else the
 * source name.
 */
public abstract class ProBusinessSystemOrComponentAbstractTransportConfigurationService extends ProAbstractTransportConfigurationService {

    private static final List<String> OBJECT_NAME_MAPPING_PARAMETERS = List.of(PARTY_PARAMETER, COMPONENT_PARAMETER);

    protected final ProPartyTransportConfigurationService proPartyTransportConfigurationService;

    protected ProBusinessSystemOrComponentAbstractTransportConfigurationService(BlobStoreEntryDao blobStoreEntryDao,
                                                                                TransportConfigurationDao transportConfigurationDao,
                                                                                TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                                                AgentDao agentDao,
                                                                                LandscapeSearchService landscapeSearchService,
                                                                                ObjectMapper jsonObjectMapper,
                                                                                String serverUrl,
                                                                                boolean trimParametersInTransportConfiguration,
                                                                                ScenarioMappingSearchService scenarioMappingSearchService,
                                                                                ProPartyTransportConfigurationService proPartyTransportConfigurationService,
                                                                                TrackedObjectDao trackedObjectDao,
                                                                                TrackedObjectSearchService trackedObjectSearchService,
                                                                                TrackedObjectModelInitializationService trackedObjectModelInitializationService) {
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
        this.proPartyTransportConfigurationService = proPartyTransportConfigurationService;
    }

    protected TransportConfigurationParameterMetadataAndValue createTransportConfigurationParameterForPartyName(
        String partyName,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        return createTransportConfigurationParameter(PARTY_PARAMETER, partyName, parameterMetadataCreator);
    }

    protected TransportConfigurationParameterMetadataAndValue createTransportConfigurationParameterForComponentName(
        String componentName,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        return createTransportConfigurationParameter(COMPONENT_PARAMETER, componentName, parameterMetadataCreator);
    }

    /**
     * The party and component parameters of the source object by name. A name the source object
     * lacks keeps the metadata stored for it, without a value.
     */
    protected Map<String, TransportConfigurationParameterMetadataAndValue> createParameterNameToTransportConfigurationParameterMetadataAndValueMap(
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap
    ) {
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToParameter = new LinkedHashMap<>();
        for (TransportConfigurationParameterMetadataAndValue sourceParameter : sourceLandscapeItemParameters) {
            String parameterName = sourceParameter.getTransportConfigurationParameterMetadata().getParameterName();
            if (OBJECT_NAME_MAPPING_PARAMETERS.contains(parameterName)) {
                parameterNameToParameter.put(parameterName, sourceParameter);
            }
        }
        if (objectNameMappingParameterNameToExistingParameterDataMap != null) {
            objectNameMappingParameterNameToExistingParameterDataMap.forEach((parameterName, existingParameter) -> {
                if (OBJECT_NAME_MAPPING_PARAMETERS.contains(parameterName) && existingParameter.getTransportConfigurationParameterMetadata() != null) {
                    parameterNameToParameter.putIfAbsent(
                        parameterName,
                        new TransportConfigurationParameterMetadataAndValue(existingParameter.getTransportConfigurationParameterMetadata(), null)
                    );
                }
            });
        }
        return parameterNameToParameter;
    }

    /**
     * The party and component name mapping parameters: the source landscape item has the source
     * names, each target landscape item (in the projection, when given) its stored name, else the
     * scenario mapped name (when the scenario mapping is used), else the source name.
     */
    protected List<TransportConfigurationParameterData> buildTransportConfigurationParameterDataListForCommunicationComponentId(
        Landscape landscape,
        List<String> landscapeItemIdsProjection,
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap,
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap,
        boolean useScenarioMapping,
        boolean batchMode
    ) {
        List<TransportConfigurationParameterData> parameterDataList = new ArrayList<>();
        for (String parameterName : OBJECT_NAME_MAPPING_PARAMETERS) {
            TransportConfigurationParameterMetadataAndValue sourceParameter = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(parameterName);
            if (sourceParameter == null) {
                continue;
            }
            TransportConfigurationParameterData existingParameter = objectNameMappingParameterNameToExistingParameterDataMap != null
                ? objectNameMappingParameterNameToExistingParameterDataMap.get(parameterName)
                : null;
            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
            landscapeItemIdToValue.put(landscape.getSourceLandscapeItemId(), sourceParameter.getValue());
            for (LandscapeItem targetLandscapeItem : getTargetLandscapeItems(landscape, landscapeItemIdsProjection)) {
                String storedValue = existingParameter != null ? existingParameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId()) : null;
                if (storedValue != null) {
                    landscapeItemIdToValue.put(targetLandscapeItem.getId(), storedValue);
                } else if (useScenarioMapping) {
                    landscapeItemIdToValue.put(
                        targetLandscapeItem.getId(),
                        mapNameWithScenarioMapping(landscape, targetLandscapeItem, parameterName, parameterNameToTransportConfigurationParameterMetadataAndValueMap, batchMode)
                    );
                } else {
                    landscapeItemIdToValue.put(targetLandscapeItem.getId(), sourceParameter.getValue());
                }
            }
            parameterDataList.add(new TransportConfigurationParameterData(
                (AbstractTransportConfigurationParameterMetadata) sourceParameter.getTransportConfigurationParameterMetadata(),
                landscapeItemIdToValue
            ));
        }
        return parameterDataList;
    }

    /**
     * With the scenario mapping, every target name follows it: a different name is replaced by the
     * mapped one and reported. A blank name on a landscape item is reported as well.
     */
    protected void compareAndUpdateDirectoryObjectNameParameters(
        boolean useScenarioMapping,
        Landscape landscape,
        List<String> landscapeItemIdsProjection,
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap,
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        for (TransportConfigurationParameterData parameterData : transportConfigurationParameterDataList) {
            String parameterName = parameterData.getTransportConfigurationParameterMetadata().getParameterName();
            String parameterKey = parameterData.getTransportConfigurationParameterMetadata().getParameterKey();
            for (LandscapeItem targetLandscapeItem : getTargetLandscapeItems(landscape, landscapeItemIdsProjection)) {
                String currentValue = parameterData.getLandscapeItemIdToValue().get(targetLandscapeItem.getId());
                if (useScenarioMapping) {
                    String mappedValue = mapNameWithScenarioMapping(
                        landscape, targetLandscapeItem, parameterName, parameterNameToTransportConfigurationParameterMetadataAndValueMap, batchMode);
                    if (!Objects.equals(currentValue, mappedValue)) {
                        parameterData.getLandscapeItemIdToValue().put(targetLandscapeItem.getId(), mappedValue);
                        transportConfigurationValidationErrors.add(TransportConfigurationValidationError.builder()
                            .parameterKey(parameterKey)
                            .landscapeItemId(targetLandscapeItem.getId())
                            .message(String.format("The %s name on %s was changed from '%s' to '%s' by the scenario mapping",
                                parameterName, targetLandscapeItem.getAgentSystemId(), currentValue, mappedValue))
                            .build());
                        currentValue = mappedValue;
                    }
                }
                if (StringUtils.isBlank(currentValue)) {
                    transportConfigurationValidationErrors.add(TransportConfigurationValidationError.builder()
                        .parameterKey(parameterKey)
                        .landscapeItemId(targetLandscapeItem.getId())
                        .message(String.format("The %s name on %s is empty", parameterName, targetLandscapeItem.getAgentSystemId()))
                        .build());
                }
            }
        }
    }

    @Override
    protected String buildObjectNameForLandscapeItem(List<TransportConfigurationParameterData> objectNameMappingParameters, String landscapeItemId) {
        return TrackedObject.extractName(CommunicationComponentID.builder()
            .partyID(StringUtils.defaultString(getObjectNameMappingValue(objectNameMappingParameters, PARTY_PARAMETER, landscapeItemId)))
            .componentID(StringUtils.defaultString(getObjectNameMappingValue(objectNameMappingParameters, COMPONENT_PARAMETER, landscapeItemId)))
            .build());
    }

    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return ((ProBusinessComponentTransportConfigurationData) transportConfigurationData).getObjectParameters();
    }

    /**
     * The party name comes from the party configuration, the component name from the component's
     * own scenario mapping.
     */
    private String mapNameWithScenarioMapping(Landscape landscape,
                                              LandscapeItem targetLandscapeItem,
                                              String parameterName,
                                              Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToParameter,
                                              boolean batchMode) {
        String sourceSystemId = landscape.getSourceAgentSystemId();
        String targetSystemId = targetLandscapeItem.getAgentSystemId();
        String partyName = valueOf(parameterNameToParameter.get(PARTY_PARAMETER));
        if (PARTY_PARAMETER.equals(parameterName)) {
            return proPartyTransportConfigurationService.determineTargetTrackedObjectName(
                sourceSystemId, targetSystemId, partyName, TrackedObjectType.PARTY, landscape.getOrganizationId(), batchMode);
        }
        String componentName = TrackedObject.extractName(CommunicationComponentID.builder()
            .partyID(StringUtils.defaultString(partyName))
            .componentID(StringUtils.defaultString(valueOf(parameterNameToParameter.get(COMPONENT_PARAMETER))))
            .build());
        String targetComponentName = determineTargetTrackedObjectName(
            sourceSystemId, targetSystemId, componentName, relatedObjectTypes().get(0), landscape.getOrganizationId(), batchMode);
        return TrackedObject.getCommunicationComponentIDFromName(targetComponentName).getComponentID();
    }

    private static String valueOf(TransportConfigurationParameterMetadataAndValue parameter) {
        return parameter != null ? parameter.getValue() : null;
    }
}
