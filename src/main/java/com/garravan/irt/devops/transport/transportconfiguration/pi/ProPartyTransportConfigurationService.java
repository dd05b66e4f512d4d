package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.AbstractTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProBusinessComponentTransportConfigurationData;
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
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.ProTransportsEnvironmentConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Transport configuration of Integration Directory communication parties: the party name on each
 * landscape item (object name mapping) and the description. Stored as business component
 * configuration data, which has the same two parts.
 */
@Slf4j
@Service
public class ProPartyTransportConfigurationService extends ProAbstractTransportConfigurationService {

    private final CommunicationPartyClient communicationPartyClient;

    public ProPartyTransportConfigurationService(
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ScenarioMappingSearchService scenarioMappingSearchService,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        CommunicationPartyClient communicationPartyClient
    ) {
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
        this.communicationPartyClient = communicationPartyClient;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.PARTY);
    }

    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }
        CommunicationParty communicationParty = (CommunicationParty) objectWhichContainsParameters;
        transportConfigurationParameters.add(createTransportConfigurationParameter(PARTY_PARAMETER, communicationParty.getPartyID(), parameterMetadataCreator));
        transportConfigurationParameters.add(createTransportConfigurationParameterForDescription(communicationParty.getDescription(), parameterMetadataCreator));
        return transportConfigurationParameters;
    }

    @Override
    public CommunicationParty getObjectWhichContainsParameters(TrackedObject partyTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(partyTrackedObject.getPayloadId(), partyTrackedObject.getOrganizationId(), batchMode);
        return IntegrationDirectoryUtils.deserializeCommunicationParty(payloadEntry.getDecompressedPayload());
    }

    @Override
    public CommunicationParty getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            return communicationPartyClient.read(connectionProperties, Collections.singletonList(objectName))
                .stream()
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format("Couldn't find party %s on agent system %s", objectName, agent.getSystemId())));
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format("Cannot fetch party %s. Agent system id: %s:", objectName, agent.getSystemId())
                )
            );
        }
    }

    /**
     * The party name per landscape item: stored, else scenario mapped (when used), else the
     * source name.
     */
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
        List<TransportConfigurationParameterData> objectNameMappingParameters = new ArrayList<>();
        TransportConfigurationParameterMetadataAndValue sourcePartyParameter = sourceLandscapeItemParameters.stream()
            .filter(parameter -> PARTY_PARAMETER.equals(parameter.getTransportConfigurationParameterMetadata().getParameterName()))
            .findFirst()
            .orElse(null);
        if (sourcePartyParameter == null) {
            return objectNameMappingParameters;
        }
        TransportConfigurationParameterData existingPartyParameter = existingParameters.get(PARTY_PARAMETER);
        Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
        landscapeItemIdToValue.put(landscape.getSourceLandscapeItemId(), sourcePartyParameter.getValue());
        for (LandscapeItem targetLandscapeItem : getTargetLandscapeItems(landscape, landscapeItemIdsProjection)) {
            String storedValue = existingPartyParameter != null ? existingPartyParameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId()) : null;
            if (storedValue != null) {
                landscapeItemIdToValue.put(targetLandscapeItem.getId(), storedValue);
            } else if (useScenarioMapping) {
                landscapeItemIdToValue.put(targetLandscapeItem.getId(), determineTargetTrackedObjectName(
                    landscape.getSourceAgentSystemId(), targetLandscapeItem.getAgentSystemId(), sourcePartyParameter.getValue(),
                    TrackedObjectType.PARTY, landscape.getOrganizationId(), batchMode));
            } else {
                landscapeItemIdToValue.put(targetLandscapeItem.getId(), sourcePartyParameter.getValue());
            }
        }
        objectNameMappingParameters.add(new TransportConfigurationParameterData(
            (AbstractTransportConfigurationParameterMetadata) sourcePartyParameter.getTransportConfigurationParameterMetadata(),
            landscapeItemIdToValue
        ));
        return objectNameMappingParameters;
    }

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
        ProBusinessComponentTransportConfigurationData response = new ProBusinessComponentTransportConfigurationData();
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            response.setUseScenarioMapping(existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class).isUseScenarioMapping());
        }
        response.setObjectNameMappingParameters((List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems);
        response.getObjectParameters().addAll(initializeTransportConfigurationParameters(
            landscape,
            sourceLandscapeItemParameters,
            landscapeItemToTransportConfigurationObjectMetadataMap,
            existingTransportConfigurationData,
            landscapeItemIdsProjection,
            sourceTrackedObject,
            transportConfigurationValidationErrors,
            transportConfigurationParameterMetadataCreator,
            batchMode
        ));
        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData,
                                                                                                  Landscape landscape) {
        Map<String, LandscapeItem> idToLandscapeItemMap = new LinkedHashMap<>();
        landscape.getLandscapeItems().forEach(landscapeItem -> idToLandscapeItemMap.put(landscapeItem.getId(), landscapeItem));
        ProBusinessComponentTransportConfigurationData partyTransportConfigurationData = (ProBusinessComponentTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, partyTransportConfigurationData.getObjectNameMappingParameters());
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, partyTransportConfigurationData.getObjectParameters());
    }

    /**
     * Parties hold no secret values.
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

    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return ((ProBusinessComponentTransportConfigurationData) transportConfigurationData).getObjectParameters();
    }

    @Override
    protected String buildObjectNameForLandscapeItem(List<TransportConfigurationParameterData> objectNameMappingParameters, String landscapeItemId) {
        return getObjectNameMappingValue(objectNameMappingParameters, PARTY_PARAMETER, landscapeItemId);
    }
}
