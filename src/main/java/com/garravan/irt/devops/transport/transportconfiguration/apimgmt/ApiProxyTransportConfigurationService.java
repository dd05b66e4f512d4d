/*
 * Builds transport configurations for API proxy objects, where the configurable parameters are the
 * target endpoint properties found in the proxy's archive. getCurrentTransportConfiguration loads
 * the landscape and the latest version of the proxy, reads the properties from the stored archive
 * and passes them to the inherited buildCurrentTransportConfiguration together with a metadata
 * creator. It then applies the replacement strategy to the result. The protected overrides fill in
 * hooks declared by CommonTransportConfigurationService: the object used for name mapping, the
 * target name and existence per landscape item, and merging source values with a previously saved
 * configuration. In the methods here that pick a source, the first landscape item is always taken
 * as the source system.
 */
package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationParameterMetadata;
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
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.transportconfiguration.CommonTransportConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class ApiProxyTransportConfigurationService extends CommonTransportConfigurationService {

    /**
     * Finds the source tracked object by id within an organization.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Downloads API proxy content from a live system.
     */
    private final ApiProxyObjectClient apiProxyObjectClient;

    /**
     * Produces the validation errors added while building configuration data.
     */
    private final ApiProxyTransportConfigurationValidator apiProxyTransportConfigurationValidator;

    /**
     * Builds the request context that apiProxyObjectClient needs for a given agent.
     */
    private final RequestContextCreationService requestContextCreationService;


    /**
     * Shared dependencies go to the superclass, and only the four API-proxy-specific collaborators
     * are kept here. The trim flag defaults to true when the property is not set.
     */
    public ApiProxyTransportConfigurationService(
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ApiProxyObjectClient apiProxyObjectClient,
        ApiProxyTransportConfigurationValidator apiProxyTransportConfigurationValidator,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        RequestContextCreationService requestContextCreationService) {

        super(
            trackedObjectModelInitializationService, trackedObjectDao, blobStoreEntryDao, transportConfigurationDao, trackedObjectNameMappingDao,
            agentDao, landscapeSearchService, jsonObjectMapper, serverUrl, trimParametersInTransportConfiguration
        );
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.apiProxyTransportConfigurationValidator = apiProxyTransportConfigurationValidator;
        this.requestContextCreationService = requestContextCreationService;

    }

    /**
     * This service only handles tracked objects of type API_PROXY.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.API_PROXY);
    }

    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
        String landscapeId,
        String trackedObjectId,
        List<String> landscapeItemIdsProjection,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, " +
                "String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
            landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode
        );

        // Both lookups are scoped by organization, and batchMode is passed through unchanged to
        // every data access in this flow.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(
            landscapeId,
            organizationId,
            batchMode
        );

        TrackedObject sourceTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(
            trackedObjectId,
            organizationId,
            batchMode
        );

        // Spring's Assert.isNull throws IllegalArgumentException when a newer version exists, so a
        // configuration can only be built for the latest version of the proxy.
        Assert.isNull(
            sourceTrackedObject.getNextVersionId(),
            "It is not possible to build Transport Configuration for not the latest version"
        );

        // The creator ignores the source object, so every parameter's metadata depends only on its
        // name.
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata>
            transportConfigurationParameterMetadataCreator = getParameterMetadataCreator(sourceTrackedObject);

        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            getObjectWhichContainsParameters(sourceTrackedObject, batchMode),
            landscapeItemIdsProjection,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );
        // Runs after the configuration is fully built, so it works on the merged
        // per-landscape-item values.
        applyReplacementStrategy(landscape, currentTransportConfiguration);
        return currentTransportConfiguration;
    }

    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(
        TrackedObject sourceObject
    ) {
        // Produces ApiProxyTransportConfigurationParameterMetadata, which is the type
        // fetchActualTransportConfigurationParameters casts the result to.
        return inputData -> new ApiProxyTransportConfigurationParameterMetadata(inputData.getParameterName());
    }

    @Override
    public String determineTargetTrackedObjectName(
        String sourceSystemId,
        String targetSystemId,
        String sourceTrackedObjectName,
        TrackedObjectType objectType,
        String organizationId,
        boolean batchMode
    ) {
        // Returns the source name unchanged for every pair of systems. The target names used for
        // existence checks are computed separately in
        // buildLandscapeItemToTransportConfigurationObjectMetadataMap.
        return sourceTrackedObjectName;
    }

    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata>
            transportConfigurationParameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();

        // A missing parameter source gives an empty, mutable list instead of null.
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }

        // Unchecked cast: the argument must be the String-to-String map returned by
        // getObjectWhichContainsParameters or getObjectWhichContainsParametersFromAgentSystem. The
        // result keeps that map's iteration order.
        Map<String, String> targetEndPointProperties = (Map<String, String>) objectWhichContainsParameters;

        for (Map.Entry<String, String> targetEndPointProperty : targetEndPointProperties.entrySet()) {
            // The cast requires the creator to return the API proxy metadata type. The creator
            // from getParameterMetadataCreator does, but any other creator passed in would throw
            // ClassCastException here.
            ApiProxyTransportConfigurationParameterMetadata apiProxyTransportConfigurationParameterMetadata
                    = (ApiProxyTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataCreator.apply(
                    TransportConfigurationParameterMetadataCreatorInputData.createForApiProxy(targetEndPointProperty.getKey())
            );

            // Pairs the metadata with the raw property value, one entry per property key.
            TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue
                    = new TransportConfigurationParameterMetadataAndValue(
                    apiProxyTransportConfigurationParameterMetadata,
                    targetEndPointProperty.getValue()
            );
            transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
        }

        return transportConfigurationParameters;
    }

    @Override
    public Map<String, String> getObjectWhichContainsParameters(TrackedObject apiProxy, boolean batchMode) {
        // The archive id is read from the tracked object's additional data, and the blob is looked
        // up in the proxy's own organization.
        BlobStoreEntry apiProxyArchive = blobStoreEntryDao.getByIdAndOrganizationId(
            apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId(),
            apiProxy.getOrganizationId(),
            batchMode
        );

        // The model is built from the decompressed archive payload under the tracked object's
        // name.
        ApiProxyModel apiProxyModel = ApiProxyModel.create(apiProxy.getName(), apiProxyArchive.getDecompressedPayload());
        return getAllProperties(apiProxyModel);
    }

    @Override
    public Map<String, String> getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        // Same parsing as getObjectWhichContainsParameters, but the archive is downloaded from the
        // agent's system by object name rather than read from storage.
        ApiProxyModel apiProxyModel = ApiProxyModel.create(
            objectName,
            apiProxyObjectClient.downloadApiProxy(requestContextCreationService.createRequestContext(agent), objectName)
        );

        return getAllProperties(apiProxyModel);
    }

    /**
     * Merges the properties of all target endpoint files into one flat map. Keys are not qualified
     * by file, so a key that appears in several files keeps the value from the file iterated last.
     * For example, url=a in the first file and url=b in the second gives url=b. No files, or a
     * null map, gives an empty HashMap.
     */
    private Map<String, String> getAllProperties(ApiProxyModel apiProxyModel) {
        Map<String, byte[]> targetEndPointFiles = apiProxyModel.getTargetEndPointFiles();
        if (MapUtils.isEmpty(targetEndPointFiles)) {
            return new HashMap<>();
        }

        Map<String, String> allProperties = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> targetEndPointFileEntry : targetEndPointFiles.entrySet()) {
            Map<String, String> endpointProperties = ApiManagementTransportUtils.parseTargetEndPointProperties(targetEndPointFileEntry.getValue());
            allProperties.putAll(endpointProperties);
        }
        return allProperties;
    }

    /**
     * Every argument except sourceTrackedObject is ignored, and the source object itself serves as
     * the basis for the name mapping.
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
        return sourceTrackedObject;
    }

    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        boolean batchMode
    ) {
        // Cast matches the object returned by
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems. The LinkedHashMap keeps entries in
        // landscape item order, keyed by landscape item id.
        TrackedObject trackedObject = (TrackedObject) objectUsedToBuildObjectNamesMappingBetweenSystems;
        String trackedObjectName = trackedObject.getName();
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = new LinkedHashMap<>();

        // The first item is the source: it keeps the source name and group and is marked as
        // existing. An empty item list throws IndexOutOfBoundsException here.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        landscapeItemToTransportConfigurationObjectMetadataMap.put(
            sourceLandscapeItem.getId(),
            new TransportConfigurationObjectMetadata(
                trackedObjectName,
                trackedObject.getGroupId(),
                true
            )
        );

        // Iterates over every item after the first. With a single-item landscape the loop body
        // never runs, and the map holds only the source.
        for (LandscapeItem targetLandscapeItem : landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size())) {
            // The target name is derived from the source name, target item, object type,
            // landscape, the versioned flag and the version, so different target items can get
            // different names.
            String targetObjectName = ApiManagementTransportUtils.createNewApiManagementObjectId(
                trackedObjectName,
                targetLandscapeItem,
                trackedObject.getObjectType(),
                landscape,
                trackedObject.getDeserializedAdditionalData().isVersioned(),
                trackedObject.getVersion()
            );

            TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = new TransportConfigurationObjectMetadata();
            transportConfigurationObjectMetadata.setObjectName(targetObjectName);

            // Looks for an alive, actual-version object with that exact name on the target item's
            // agent.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(targetLandscapeItem.getAgentId());
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(targetObjectName));
            trackedObjectSearchCriteria.useAliveActualVersion();

            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            // When found, the entry is marked as existing and takes the group of the first match.
            // Otherwise it carries only the computed name.
            if (CollectionUtils.isNotEmpty(trackedObjects)) {
                transportConfigurationObjectMetadata.setExists(true);
                transportConfigurationObjectMetadata.setTrackedObjectGroupId(trackedObjects.get(0).getGroupId());
            }

            landscapeItemToTransportConfigurationObjectMetadataMap.put(targetLandscapeItem.getId(), transportConfigurationObjectMetadata);
        }

        return landscapeItemToTransportConfigurationObjectMetadataMap;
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
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata>
            transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        // As in the name mapping, the first landscape item is the source.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);

        ApiProxyTransportConfigurationData response = new ApiProxyTransportConfigurationData();
        // Starts empty, so parameters that exist only in the saved configuration and no longer in
        // the source are dropped.
        response.setTargetEndPointProperties(new ArrayList<>());

        Map<String, TransportConfigurationParameterData> parameterNameToParameterDataMap = null;
        // With a saved configuration, the transport-denied flag is carried over and saved
        // parameters are indexed by parameter name for reuse below.
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            parameterNameToParameterDataMap = Utils.buildIdToObjectMap(
                ((ApiProxyTransportConfigurationData) existingTransportConfigurationData).getTargetEndPointProperties(),
                transportConfigurationParameterData -> transportConfigurationParameterData.getTransportConfigurationParameterMetadata()
                    .getParameterName()
            );
        }

        for (TransportConfigurationParameterMetadataAndValue sourceLandscapeItemParameter : sourceLandscapeItemParameters) {
            TransportConfigurationParameterData transportConfigurationParameterData = new TransportConfigurationParameterData();

            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();

            ApiProxyTransportConfigurationParameterMetadata apiProxyTransportConfigurationParameterMetadata;
            TransportConfigurationParameterData existingTransportConfigurationParameterData = null;

            // A saved parameter with the same name supplies its metadata, which keeps a previously
            // stored inheritFromSource setting. A new parameter uses the freshly created source
            // metadata.
            if (parameterNameToParameterDataMap != null && parameterNameToParameterDataMap.containsKey(
                sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName()
            )) {
                existingTransportConfigurationParameterData = parameterNameToParameterDataMap.get(
                    sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName()
                );
                apiProxyTransportConfigurationParameterMetadata
                    = (ApiProxyTransportConfigurationParameterMetadata) existingTransportConfigurationParameterData
                    .getTransportConfigurationParameterMetadata();
            } else {
                apiProxyTransportConfigurationParameterMetadata
                    = (ApiProxyTransportConfigurationParameterMetadata)
                    sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata();
            }

            // Fills a value for every landscape item in landscape order. The source item, or any
            // item when inheritFromSource is set, gets the source value. Otherwise the item keeps
            // a non-null saved value, or null. Example: items S, T1, T2, source url "a", saved T1
            // "b", no inheritance gives S "a", T1 "b", T2 null. With inheritance it gives "a" for
            // all three.
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                String landscapeItemId = landscapeItem.getId();

                String value = null;
                if (landscapeItemId.equals(sourceLandscapeItem.getId()) || apiProxyTransportConfigurationParameterMetadata.isInheritFromSource()) {
                    value = sourceLandscapeItemParameter.getValue();
                } else if (existingTransportConfigurationParameterData != null &&
                    existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId) != null) {
                    value = existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId);
                } else {
                    value = null;
                }

                landscapeItemIdToValue.put(landscapeItemId, value);
            }

            transportConfigurationParameterData.setLandscapeItemIdToValue(landscapeItemIdToValue);
            transportConfigurationParameterData.setTransportConfigurationParameterMetadata(apiProxyTransportConfigurationParameterMetadata);

            response.getTargetEndPointProperties().add(transportConfigurationParameterData);
        }

        // Validation errors are appended to the caller's list and do not stop the method, so the
        // data is returned even when invalid.
        transportConfigurationValidationErrors.addAll(
            apiProxyTransportConfigurationValidator.validate(response, landscape, sourceTrackedObject)
        );

        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
        TransportConfigurationData transportConfigurationData,
        Landscape landscape
    ) {
        // Indexes landscape items by id so the inherited enrichment can resolve each per-item
        // value key to its system.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(landscape.getLandscapeItems(), AbstractEntity::getId, LandscapeItem::getSelf);
        ApiProxyTransportConfigurationData apiProxyTransportConfigurationData = (ApiProxyTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(
            idToLandscapeItemMap,
            apiProxyTransportConfigurationData.getTargetEndPointProperties()
        );
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {

    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem
    ) {

    }

    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(
        TransportConfigurationData transportConfigurationData
    ) {
        // Casts without a check, so data of any other configuration type throws
        // ClassCastException.
        return ((ApiProxyTransportConfigurationData) transportConfigurationData).getTargetEndPointProperties();
    }

    /**
     * No checks are added here. API proxy data is validated by
     * apiProxyTransportConfigurationValidator inside buildTransportConfigurationData.
     */
    @Override
    protected void validateTransportConfigurationData(
        Landscape landscape,
        TrackedObject trackedObject,
        TransportConfigurationData transportConfigurationData
    ) {

    }

}
