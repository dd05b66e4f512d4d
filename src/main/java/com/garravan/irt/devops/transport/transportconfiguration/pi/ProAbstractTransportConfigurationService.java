package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.transportconfiguration.CommonTransportConfigurationService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

import tools.jackson.databind.ObjectMapper;

/**
 * What the transport configurations of PI/PO Integration Directory objects share: the parameters
 * are properties of the directory object, and the object's name on each landscape item is built
 * from its object name mapping parameters (party, component ... per landscape item). Names on a
 * target follow the organization's scenario mapping.
 */
@Slf4j
public abstract class ProAbstractTransportConfigurationService extends CommonTransportConfigurationService {

    public static final String PARTY_PARAMETER = "party";
    public static final String COMPONENT_PARAMETER = "component";
    public static final String DESCRIPTION_PARAMETER = "description";
    public static final String SENDER_PARTY_PARAMETER = "senderParty";
    public static final String SENDER_COMPONENT_PARAMETER = "senderComponent";
    public static final String INTERFACE_NAME_PARAMETER = "interfaceName";
    public static final String INTERFACE_NAMESPACE_PARAMETER = "interfaceNamespace";
    public static final String RECEIVER_PARTY_PARAMETER = "receiverParty";
    public static final String RECEIVER_COMPONENT_PARAMETER = "receiverComponent";

    protected final ScenarioMappingSearchService scenarioMappingSearchService;
    protected final TrackedObjectSearchService trackedObjectSearchService;

    protected ProAbstractTransportConfigurationService(BlobStoreEntryDao blobStoreEntryDao,
                                                       TransportConfigurationDao transportConfigurationDao,
                                                       TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                       AgentDao agentDao,
                                                       LandscapeSearchService landscapeSearchService,
                                                       ObjectMapper jsonObjectMapper,
                                                       String serverUrl,
                                                       boolean trimParametersInTransportConfiguration,
                                                       ScenarioMappingSearchService scenarioMappingSearchService,
                                                       TrackedObjectDao trackedObjectDao,
                                                       TrackedObjectSearchService trackedObjectSearchService,
                                                       TrackedObjectModelInitializationService trackedObjectModelInitializationService) {
        super(
            trackedObjectModelInitializationService,
            trackedObjectDao,
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            jsonObjectMapper,
            serverUrl,
            trimParametersInTransportConfiguration
        );
        this.scenarioMappingSearchService = scenarioMappingSearchService;
        this.trackedObjectSearchService = trackedObjectSearchService;
    }

    /**
     * The object's name on the landscape item, built from the name mapping parameters.
     */
    protected abstract String buildObjectNameForLandscapeItem(List<TransportConfigurationParameterData> objectNameMappingParameters, String landscapeItemId);

    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(String landscapeId,
                                                                          String trackedObjectId,
                                                                          List<String> landscapeItemIdsProjection,
                                                                          String organizationId,
                                                                          boolean batchMode) {
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator =
            getParameterMetadataCreator(sourceTrackedObject);
        Object objectWhichContainsParameters = getObjectWhichContainsParameters(sourceTrackedObject, batchMode);
        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            objectWhichContainsParameters,
            landscapeItemIdsProjection,
            parameterMetadataCreator,
            batchMode
        );
        applyReplacementStrategy(landscape, currentTransportConfiguration);
        return currentTransportConfiguration;
    }

    /**
     * Parameters are directory object properties of the source object's type, unless the input
     * names another object type.
     */
    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject) {
        return inputData -> new ProDirectoryObjectPropertyTransportConfigurationParameterMetadata(
            inputData.getParameterName(),
            inputData.getObjectType() != null ? inputData.getObjectType() : sourceObject.getObjectType().name()
        );
    }

    /**
     * Maps the party and component names in the object's name with the organization's scenario
     * mapping from the source to the target system; names of other object kinds are kept.
     */
    @Override
    public String determineTargetTrackedObjectName(String sourceSystemId,
                                                   String targetSystemId,
                                                   String sourceTrackedObjectName,
                                                   TrackedObjectType objectType,
                                                   String organizationId,
                                                   boolean batchMode) {
        ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, batchMode);
        switch (objectType) {
            case PARTY:
                return scenarioMapping.mapParty(sourceTrackedObjectName, sourceSystemId, targetSystemId);
            case COMPONENT:
            case SYSTEM: {
                CommunicationComponentID componentId = TrackedObject.getCommunicationComponentIDFromName(sourceTrackedObjectName);
                return TrackedObject.extractName(CommunicationComponentID.builder()
                    .partyID(scenarioMapping.mapParty(componentId.getPartyID(), sourceSystemId, targetSystemId))
                    .componentID(scenarioMapping.mapComponent(componentId.getComponentID(), sourceSystemId, targetSystemId))
                    .build());
            }
            case ICO:
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT: {
                MessageHeaderID messageHeaderId = TrackedObject.getMessageHeaderIdFromName(sourceTrackedObjectName);
                return TrackedObject.extractName(MessageHeaderID.builder()
                    .senderPartyID(scenarioMapping.mapParty(messageHeaderId.getSenderPartyID(), sourceSystemId, targetSystemId))
                    .senderComponentID(scenarioMapping.mapComponent(messageHeaderId.getSenderComponentID(), sourceSystemId, targetSystemId))
                    .interfaceName(messageHeaderId.getInterfaceName())
                    .interfaceNamespace(messageHeaderId.getInterfaceNamespace())
                    .receiverPartyID(scenarioMapping.mapParty(messageHeaderId.getReceiverPartyID(), sourceSystemId, targetSystemId))
                    .receiverComponentID(scenarioMapping.mapComponent(messageHeaderId.getReceiverComponentID(), sourceSystemId, targetSystemId))
                    .build());
            }
            default:
                return sourceTrackedObjectName;
        }
    }

    /**
     * The source landscape item has the source object; on a target the object named by the name
     * mapping exists when its latest version is tracked for the item's agent.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        boolean batchMode
    ) {
        List<TransportConfigurationParameterData> objectNameMappingParameters = (List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems;
        TrackedObjectType objectType = relatedObjectTypes().get(0);
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToObjectMetadata = new LinkedHashMap<>();
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            if (objectNameMappingParameters.stream().noneMatch(parameter -> parameter.getLandscapeItemIdToValue().containsKey(landscapeItem.getId()))) {
                continue;
            }
            String objectName = buildObjectNameForLandscapeItem(objectNameMappingParameters, landscapeItem.getId());
            TrackedObject trackedObject = landscapeItem.getAgentId() == null ? null
                : trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                    objectName, objectType, landscapeItem.getAgentId(), landscape.getOrganizationId());
            landscapeItemToObjectMetadata.put(
                landscapeItem.getId(),
                new TransportConfigurationObjectMetadata(objectName, trackedObject != null ? trackedObject.getGroupId() : null, trackedObject != null)
            );
        }
        return landscapeItemToObjectMetadata;
    }

    /**
     * Names come from the name mapping and are checked while it is built.
     */
    @Override
    protected void validateTransportConfigurationData(Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData) {
    }

    protected TransportConfigurationParameterMetadataAndValue createTransportConfigurationParameter(
        String parameterName,
        String value,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        return new TransportConfigurationParameterMetadataAndValue(
            parameterMetadataCreator.apply(TransportConfigurationParameterMetadataCreatorInputData.createForProObject(parameterName, null, null)),
            value
        );
    }

    protected TransportConfigurationParameterMetadataAndValue createTransportConfigurationParameterForDescription(
        String description,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        return createTransportConfigurationParameter(DESCRIPTION_PARAMETER, description, parameterMetadataCreator);
    }

    /**
     * The value the name mapping parameter of the given name has on the landscape item; null when
     * there is none.
     */
    protected static String getObjectNameMappingValue(List<TransportConfigurationParameterData> objectNameMappingParameters,
                                                      String parameterName,
                                                      String landscapeItemId) {
        return objectNameMappingParameters.stream()
            .filter(parameter -> parameter.getTransportConfigurationParameterMetadata() != null
                && parameterName.equals(parameter.getTransportConfigurationParameterMetadata().getParameterName()))
            .map(parameter -> parameter.getLandscapeItemIdToValue().get(landscapeItemId))
            .findFirst()
            .orElse(null);
    }

    /**
     * The target landscape items, only those in the projection when one is given.
     */
    protected static List<LandscapeItem> getTargetLandscapeItems(Landscape landscape, List<String> landscapeItemIdsProjection) {
        return landscape.getTargetLandscapeItems().stream()
            .filter(landscapeItem -> CollectionUtils.isEmpty(landscapeItemIdsProjection) || landscapeItemIdsProjection.contains(landscapeItem.getId()))
            .toList();
    }
}
