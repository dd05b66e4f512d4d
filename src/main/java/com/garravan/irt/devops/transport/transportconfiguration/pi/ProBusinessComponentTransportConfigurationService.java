/*
 * Spring service that builds transport configuration for directory business components, tracked as
 * COMPONENT objects, by overriding steps of the shared business system or component base class. It
 * reads a BusinessComponent either from a tracked object's stored payload or live from an agent
 * system through BusinessComponentClient, and turns its party ID, component ID and description
 * into parameters. It then builds object name mapping parameter data between systems, honouring
 * the scenario mapping choice, and assembles ProBusinessComponentTransportConfigurationData.
 * buildTransportConfigurationData casts its objectUsedToBuildObjectNamesMappingBetweenSystems
 * argument back to the parameter data list returned by
 * getObjectUsedToBuildObjectNamesMappingBetweenSystems, so it must receive that list.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.dto.BusinessComponent;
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

@Service
@Slf4j
public class ProBusinessComponentTransportConfigurationService extends ProBusinessSystemOrComponentAbstractTransportConfigurationService {

    /**
     * Used only for reading components live from an agent system.
     */
    private final BusinessComponentClient businessComponentClient;

    /**
     * The shared dependencies go unchanged to the base class; trimming of parameters defaults to
     * true when the property is absent, and the server URL comes from report.url.
     */
    public ProBusinessComponentTransportConfigurationService(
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
        BusinessComponentClient businessComponentClient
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

        this.businessComponentClient = businessComponentClient;
    }

    /**
     * Limits this service to COMPONENT tracked objects.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.COMPONENT);
    }

    /**
     * Builds an id-to-item lookup from the landscape's items and enriches only the object name
     * mapping parameters with system descriptions. The data must be
     * ProBusinessComponentTransportConfigurationData, or the cast fails.
     */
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
        ProBusinessComponentTransportConfigurationData proBusinessComponentTransportConfigurationData = (ProBusinessComponentTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, proBusinessComponentTransportConfigurationData.getObjectNameMappingParameters());
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {
        // no sensitive parameters here
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData,
                                                                              LandscapeItem sourceLandscapeItem) {
        // no sensitive parameters here
    }

    /**
     * Returns exactly three parameters in fixed order: party name, component name, description. A
     * null object yields an empty list, and a non-null object must be a BusinessComponent that has
     * a component ID.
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

        BusinessComponent businessComponent = (BusinessComponent) objectWhichContainsParameters;
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForPartyName(businessComponent.getBusinessComponentID().getPartyID(), parameterMetadataCreator)
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForComponentName(businessComponent.getBusinessComponentID().getComponentID(), parameterMetadataCreator)
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(businessComponent.getDescription(), parameterMetadataCreator)
        );

        return transportConfigurationParameters;
    }

    /**
     * The payload is looked up by the tracked object's payload id within its organisation,
     * decompressed and deserialized; batchMode is passed through to the DAO lookup.
     */
    @Override
    public BusinessComponent getObjectWhichContainsParameters(TrackedObject businessComponentTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            businessComponentTrackedObject.getPayloadId(),
            businessComponentTrackedObject.getOrganizationId(),
            batchMode
        );
        return IntegrationDirectoryUtils.deserializeBusinessComponent(payloadEntry.getDecompressedPayload());
    }

    /**
     * The object name is converted to a communication component ID and read as a one-element
     * request, keeping the first result. An empty result throws ApplicationException naming the
     * component and agent system. A DirectoryOperationException is rethrown as
     * ApplicationException carrying the message built by ExceptionHandler.
     */
    @Override
    public BusinessComponent getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            return businessComponentClient
                .read(connectionProperties, Collections.singletonList(TrackedObject.getCommunicationComponentIDFromName(objectName)))
                .stream()
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format("Couldn't find business component %s on agent system %s", objectName, agent.getSystemId())));
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format(
                        "Cannot fetch business component %s. Agent system id: %s:",
                        objectName,
                        agent.getSystemId()
                    )
                )
            );
        }
    }

    /**
     * Decides whether to use scenario mapping, merges the source parameters with any existing name
     * mapping data, builds the parameter data list for the communication component ID, and then
     * compares and updates the directory object names. Problems are appended to the caller's
     * validation error list, and the built list is returned for buildTransportConfigurationData.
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
        // Binary landscapes default to no scenario mapping and others follow the environment
        // default, but an existing configuration's stored choice overrides both.
        boolean useScenarioMapping = !landscape.isBinary() && ProTransportsEnvironmentConfig.USE_SCENARIO_MAPPING_BY_DEFAULT;
        // Stays null when there is no existing configuration and is passed to the helpers as null.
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
        // Only transportDenied and useScenarioMapping are carried over from an existing
        // configuration, which must be ProBusinessComponentTransportConfigurationData for the cast
        // to succeed; without one, the new object's defaults apply.
        ProBusinessComponentTransportConfigurationData response = new ProBusinessComponentTransportConfigurationData();
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            response.setUseScenarioMapping(((ProBusinessComponentTransportConfigurationData) existingTransportConfigurationData).isUseScenarioMapping());
        }
        // Unchecked cast; it relies on the argument being the list built in
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems.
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
        // Only parameters of the directory object property metadata type go into the object
        // parameters; all other types are dropped.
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
