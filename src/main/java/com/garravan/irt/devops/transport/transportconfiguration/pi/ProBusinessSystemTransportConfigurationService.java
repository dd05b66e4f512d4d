package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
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
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Transport configuration of Integration Directory business systems: party, component and
 * description, plus the object name mapping. Stored as business component configuration data,
 * which has the same parts.
 */
@Service
@Slf4j
public class ProBusinessSystemTransportConfigurationService extends ProBusinessSystemOrComponentAbstractTransportConfigurationService {

    private final BusinessSystemClient businessSystemClient;

    public ProBusinessSystemTransportConfigurationService(
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ScenarioMappingSearchService scenarioMappingSearchService,
        ProPartyTransportConfigurationService proPartyTransportConfigurationService,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        BusinessSystemClient businessSystemClient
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
            proPartyTransportConfigurationService,
            trackedObjectDao,
            trackedObjectSearchService,
            trackedObjectModelInitializationService
        );

        this.businessSystemClient = businessSystemClient;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.SYSTEM);
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
        TransportConfigurationData transportConfigurationData,
        Landscape landscape
    ) {
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(
            landscape.getLandscapeItems(),
            AbstractEntity::getId,
            LandscapeItem::getSelf
        );
        ProBusinessComponentTransportConfigurationData businessSystemTransportConfigurationData = (ProBusinessComponentTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, businessSystemTransportConfigurationData.getObjectNameMappingParameters());
    }

    /**
     * Business systems hold no secret values, so there is nothing to encrypt whether or not a
     * configuration already exists.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData,
                                                                              LandscapeItem sourceLandscapeItem) {
    }

    /**
     * Returns parameters in a fixed order of party, component and description. A null object gives
     * an empty list.
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }

        BusinessSystem businessSystem = (BusinessSystem) objectWhichContainsParameters;
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForPartyName(businessSystem.getBusinessSystemID().getPartyID(), parameterMetadataCreator)
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForComponentName(businessSystem.getBusinessSystemID().getComponentID(), parameterMetadataCreator)
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(businessSystem.getDescription(), parameterMetadataCreator)
        );

        return transportConfigurationParameters;
    }

    @Override
    public BusinessSystem getObjectWhichContainsParameters(TrackedObject businessSystemTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            businessSystemTrackedObject.getPayloadId(),
            businessSystemTrackedObject.getOrganizationId(),
            batchMode
        );
        return IntegrationDirectoryUtils.deserializeBusinessSystem(payloadEntry.getDecompressedPayload());
    }

    @Override
    public BusinessSystem getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            return businessSystemClient
                .read(connectionProperties, Collections.singletonList(TrackedObject.getCommunicationComponentIDFromName(objectName)))
                .stream()
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format("Couldn't find business system %s on agent system %s", objectName, agent.getSystemId())));
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format(
                        "Cannot fetch business system %s. Agent system id: %s:",
                        objectName,
                        agent.getSystemId()
                    )
                )
            );
        }
    }

    /**
     * Builds the per-landscape-item name mapping rows, and
     * compareAndUpdateDirectoryObjectNameParameters may adjust them and add validation errors. The
     * list it returns is what buildTransportConfigurationData casts back.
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
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap = null;

        if (existingTransportConfigurationData != null) {
            ProAbstractTransportConfigurationData existingProTransportConfigurationData = existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class);
            useScenarioMapping = existingProTransportConfigurationData.isUseScenarioMapping();
            objectNameMappingParameterNameToExistingParameterDataMap = existingProTransportConfigurationData.buildObjectNameMappingParametersMap();
        }
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap =
            createParameterNameToTransportConfigurationParameterMetadataAndValueMap(
                sourceLandscapeItemParameters,
                objectNameMappingParameterNameToExistingParameterDataMap
            );

        List<TransportConfigurationParameterData> transportConfigurationParameterDataList =
            buildTransportConfigurationParameterDataListForCommunicationComponentId(
                landscape,
                landscapeItemIdsProjection,
                objectNameMappingParameterNameToExistingParameterDataMap,
                parameterNameToTransportConfigurationParameterMetadataAndValueMap,
                useScenarioMapping,
                batchMode
            );

        compareAndUpdateDirectoryObjectNameParameters(
            useScenarioMapping,
            landscape,
            landscapeItemIdsProjection,
            parameterNameToTransportConfigurationParameterMetadataAndValueMap,
            transportConfigurationParameterDataList,
            transportConfigurationValidationErrors,
            batchMode
        );
        return transportConfigurationParameterDataList;
    }

    @Override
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
            response.setUseScenarioMapping(((ProBusinessComponentTransportConfigurationData) existingTransportConfigurationData).isUseScenarioMapping());
        }
        response.setObjectNameMappingParameters((List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems);

        List<TransportConfigurationParameterData> transportConfigurationParameters = initializeTransportConfigurationParameters(
            landscape,
            sourceLandscapeItemParameters,
            landscapeItemToTransportConfigurationObjectMetadataMap,
            existingTransportConfigurationData,
            landscapeItemIdsProjection,
            sourceTrackedObject,
            transportConfigurationValidationErrors,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );
        for (TransportConfigurationParameterData transportConfigurationParameter : transportConfigurationParameters) {
            switch (transportConfigurationParameter.getTransportConfigurationParameterMetadata().getType()) {
                case PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA: {
                    response.getObjectParameters().add(transportConfigurationParameter);
                    break;
                }
            }
        }
        return response;
    }
}
