/*
 * Builds the transport configuration for integration flows of type CPI_IFLOW as they move across
 * the items of a landscape. getCurrentTransportConfiguration drives the work: it loads the flow's
 * externalized parameters from the database and, if the landscape asks for it, swaps their values
 * for stored defaults. It then hands them to the inherited builder, which calls back into the
 * hooks here for target names and per-item data. After that it checks security content references
 * per landscape item and applies the inherited replacement strategy last. Target object names come
 * from CpiTransportConfigurationUtils, and whether a target already exists is looked up through
 * trackedObjectDao; the encryption and validation hooks do nothing here.
 */
package com.garravan.irt.devops.transport.transportconfiguration.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectPayload;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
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
import com.garravan.irt.dao.daowrapper.TrackedObjectPayloadDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Spring service that fills the flow-specific hooks of CommonTransportConfigurationService; the
 * parameters it works with are lists of CpiExternalConfiguration, which are passed through the
 * base class as plain Object and cast back here.
 */
@Slf4j
@Service
public class CpiIFlowTransportConfigurationService extends CommonTransportConfigurationService {

    /**
     * Target type for parsing the stored default configuration payload into a flat map of
     * parameter key to value.
     */
    private static final TypeReference<Map<String, String>> MAP_TYPE_REFERENCE = new TypeReference<>() {};

    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;

    private final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectPayloadDao trackedObjectPayloadDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Shared dependencies go to the base class; trackedObjectDao is passed to super and also kept
     * in a field of this class, because the name-mapping step here queries it directly.
     */
    public CpiIFlowTransportConfigurationService(
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        TrackedObjectPayloadDao trackedObjectPayloadDao,
        RequestContextCreationService requestContextCreationService) {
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
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.trackedObjectPayloadDao = trackedObjectPayloadDao;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * Only CPI_IFLOW objects are handled by this service.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.CPI_IFLOW);
    }

    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode) {
        log.debug("#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode): {}, {}, {}, {}, {}", landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode);

        // Order matters. The security enrichment casts the built transport configuration data and
        // walks its external parameters, so it must follow the build step. The replacement
        // strategy runs last, so the security checks see parameter values as built, before any
        // replacement.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);

        TrackedObject sourceTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);

        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator = getParameterMetadataCreator(sourceTrackedObject);

        List<CpiExternalConfiguration> cpiExternalConfigurations = getObjectWhichContainsParameters(sourceTrackedObject, batchMode);

        // With this landscape flag set, values are overwritten from the flow's default
        // configuration payload; if that payload is missing or unparsable the whole call fails
        // with ApplicationException.
        if (landscape.getDeserializedAdditionalData().isUseDefaultValueOfExternalizedParameters()) {
            cpiExternalConfigurations = replaceIFlowExternalizedParametersValuesWithDefaultValues(cpiExternalConfigurations, trackedObjectId, batchMode);
        }

        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(landscape, sourceTrackedObject, cpiExternalConfigurations, landscapeItemIdsProjection, transportConfigurationParameterMetadataCreator, batchMode);

        enrichTransportConfigurationSecurityContentReferencesInfo(currentTransportConfiguration, landscape, sourceTrackedObject, landscapeItemIdsProjection, batchMode);

        applyReplacementStrategy(landscape, currentTransportConfiguration);

        return currentTransportConfiguration;
    }

    /**
     * The source object is ignored; each metadata object is built from the parameter name alone,
     * which is why fetchActualTransportConfigurationParameters can safely cast the creator's
     * result to the CPI metadata type.
     */
    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject) {
        return inputData -> new CpiIflowTransportConfigurationParameterMetadata(inputData.getParameterName());
    }

    /**
     * A flow keeps the same name on every system, whatever the source and target systems are.
     */
    @Override
    public String determineTargetTrackedObjectName(String sourceSystemId, String targetSystemId, String sourceTrackedObjectName, TrackedObjectType objectType, String organizationId, boolean batchMode) {
        return sourceTrackedObjectName;
    }

    /**
     * Turns the CpiExternalConfiguration list into metadata/value pairs, keeping list order. A
     * null input yields an empty list. For example, a configuration with key "timeout", value "30"
     * and dataType "xsd:integer" becomes metadata named "timeout" carrying that data type and its
     * description, paired with the value "30".
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }
        // Unchecked cast: callers must pass the list returned by getObjectWhichContainsParameters
        // or getObjectWhichContainsParametersFromAgentSystem.
        List<CpiExternalConfiguration> cpiExternalConfigurations = (List<CpiExternalConfiguration>) objectWhichContainsParameters;
        for (CpiExternalConfiguration cpiExternalConfiguration : cpiExternalConfigurations) {
            // The cast holds only for creators that produce
            // CpiIflowTransportConfigurationParameterMetadata, such as the one from
            // getParameterMetadataCreator.
            CpiIflowTransportConfigurationParameterMetadata cpiIflowTransportConfigurationParameterMetadata = (CpiIflowTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataCreator.apply(
                TransportConfigurationParameterMetadataCreatorInputData.createForCpiIFlow(
                    cpiExternalConfiguration.parameterKey()
                )
            );
            cpiIflowTransportConfigurationParameterMetadata.setDataType(cpiExternalConfiguration.dataType());
            cpiIflowTransportConfigurationParameterMetadata.setDescription(cpiExternalConfiguration.description());

            TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue = new TransportConfigurationParameterMetadataAndValue(
                cpiIflowTransportConfigurationParameterMetadata,
                cpiExternalConfiguration.parameterValue()
            );
            transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
        }
        return transportConfigurationParameters;
    }

    /**
     * Two steps: first resolve the tracked object that holds the flow's configuration, then read
     * the stored external configurations of that object from the database.
     */
    @Override
    public List<CpiExternalConfiguration> getObjectWhichContainsParameters(TrackedObject trackedObject, boolean batchMode) {
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService.getIFlowConfigurationTrackedObject(trackedObject, batchMode);
        return iFlowConfigurationRetrieverFacade.getIFlowExternalConfigurationsFromDB(iFlowConfigurationTrackedObject, batchMode);
    }

    /**
     * Unlike the database read above, this asks the agent's system directly, using a request
     * context built for that agent and looking the flow up by name.
     */
    @Override
    public List<CpiExternalConfiguration> getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        return cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContextCreationService.createRequestContext(agent), objectName);
    }

    /**
     * The source tracked object itself is the input for name mapping; the parameters, existing
     * data and validation-error list are not used here.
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

    /**
     * Treats the first landscape item as the source and all later items as targets, keyed by
     * landscape item id. LinkedHashMap keeps landscape order, so the source entry always comes
     * first. The landscape must have at least one item, or get(0) throws.
     */
    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        boolean batchMode
    ) {
        TrackedObject trackedObject = (TrackedObject) objectUsedToBuildObjectNamesMappingBetweenSystems;
        String trackedObjectName = trackedObject.getName();
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = new LinkedHashMap<>();
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        // The source entry always exists and reuses the source object's name and group id.
        landscapeItemToTransportConfigurationObjectMetadataMap.put(sourceLandscapeItem.getId(), new TransportConfigurationObjectMetadata(trackedObjectName, trackedObject.getGroupId(), true));
        // subList(1, size) is empty for a one-item landscape, so only the source entry is
        // returned.
        for (LandscapeItem targetLandscapeItem : landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size())) {
            // The target name depends on the target item, the object type, the
            // configure-only-content flag and the landscape settings.
            String targetObjectName = CpiTransportConfigurationUtils.createNewTechnicalName(trackedObjectName, targetLandscapeItem, trackedObject.getObjectType(), trackedObject.isConfigureOnlyContent(), landscape);
            TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = new TransportConfigurationObjectMetadata();
            transportConfigurationObjectMetadata.setObjectName(targetObjectName);

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(targetLandscapeItem.getAgentId());
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(targetObjectName));
            // Only the alive, actual version of an object with that exact name on the target
            // item's agent counts as a match.
            trackedObjectSearchCriteria.useAliveActualVersion();

            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // If there are several matches, the group id of the first one is taken. With no match
            // the metadata keeps only the name, and exists stays as the no-arg constructor sets
            // it.
            if (CollectionUtils.isNotEmpty(trackedObjects)) {
                transportConfigurationObjectMetadata.setExists(true);
                transportConfigurationObjectMetadata.setTrackedObjectGroupId(trackedObjects.get(0).getGroupId());
            }
            landscapeItemToTransportConfigurationObjectMetadataMap.put(targetLandscapeItem.getId(), transportConfigurationObjectMetadata);
        }
        return landscapeItemToTransportConfigurationObjectMetadataMap;
    }

    /**
     * Always returns CPI flow data. When earlier data exists, its transport-denied and
     * used-for-particular-version flags carry over; the cast assumes that earlier data was also
     * stored as CpiIflowTransportConfigurationData.
     */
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
        CpiIflowTransportConfigurationData response = new CpiIflowTransportConfigurationData();
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            response.setUsedForParticularVersion(((CpiIflowTransportConfigurationData) existingTransportConfigurationData).isUsedForParticularVersion());
        }
        // The per-parameter, per-landscape-item values are built by the inherited initializer and
        // stored as the external configuration parameters.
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
        response.setExternalConfigurationParameters(transportConfigurationParameters);
        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
        TransportConfigurationData transportConfigurationData,
        Landscape landscape
    ) {
        // Indexes landscape items by id so each parameter entry can be matched to its item's
        // system description.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(
            landscape.getLandscapeItems(),
            AbstractEntity::getId,
            LandscapeItem::getSelf
        );
        CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, cpiIflowTransportConfigurationData.getExternalConfigurationParameters());
    }

    /**
     * Intentionally left empty: flow parameters are stored without encryption here, whether or not
     * an earlier configuration was found.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem, TransportConfiguration foundTransportConfiguration) {
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem) {
    }

    /**
     * No flow-specific validation is applied.
     */
    @Override
    protected void validateTransportConfigurationData(Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData) {
    }

    /**
     * Fills three results on the given configuration: the reference storage per landscape item,
     * the references that are not externalized, and, per item, the externalized references whose
     * resolved names are missing from that item's storage. It must run after the transport
     * configuration data has been built, since it reads and updates its external parameters.
     */
    public void enrichTransportConfigurationSecurityContentReferencesInfo(
        CurrentTransportConfiguration currentTransportConfiguration,
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        List<String> landscapeItemIdsProjection,
        boolean batchMode
    ) {
        // Both maps are keyed by landscape item id and hold only items that pass the projection
        // filter.
        Map<String, List<SecurityContentReference>> landscapeItemIdToNotFoundSecurityContentReferencesMap = new HashMap<>();
        Map<String, SecurityContentReferenceStorage> landscapeItemIdToSecurityContentReferenceStorageMap = new HashMap<>();

        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        for (LandscapeItem landscapeItem : landscapeItems) {
            // A null or empty projection means every landscape item is processed.
            if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                continue;
            }

            // The not-found list is created before the storage lookup, so every processed item has
            // a list even when its storage cannot be loaded; the later get on this map therefore
            // never returns null.
            landscapeItemIdToNotFoundSecurityContentReferencesMap.put(landscapeItem.getId(), new ArrayList<>());

            // A failure to load one item's storage is logged and swallowed; that item gets no
            // storage entry and is skipped during the checks below instead of failing the whole
            // call.
            try {
                SecurityContentReferenceStorage securityContentReferenceStorage = cpiSecurityContentReferenceService.getSecurityContentReferenceStorage(landscapeItem.getAgentId(), batchMode);
                landscapeItemIdToSecurityContentReferenceStorageMap.put(landscapeItem.getId(), securityContentReferenceStorage);
            } catch (Exception ex) {
                log.error("Cannot get getSecurityContentReferenceStorage: ", ex);
            }
        }

        currentTransportConfiguration.setLandscapeItemIdToSecurityContentReferenceStorageMap(landscapeItemIdToSecurityContentReferenceStorageMap);

        // References used by the source flow, independent of any landscape item.
        List<SecurityContentReference> securityContentReferences = cpiSecurityContentReferenceService.getSecurityContentReferences(
            sourceTrackedObject,
            batchMode
        );

        Map<String, SecurityContentReference> externalizedSecurityContentReferenceMap = new HashMap<>();
        List<SecurityContentReference> simpleSecurityContentReferences = new ArrayList<>();

        // Matches names made up entirely of a double-brace placeholder. For example, "{{cred}}"
        // counts as externalized and is stored under "cred", while "cred" goes to the simple list.
        // If two names map to the same key, the later one replaces the earlier one.
        Pattern pattern = Pattern.compile("\\{\\{.+}}");

        for (SecurityContentReference securityContentReference : securityContentReferences) {
            Matcher matcher = pattern.matcher(securityContentReference.getName());
            if (matcher.matches()) {
                // Strips every "{{" and "}}" occurrence and renames the reference object in place,
                // so the renamed objects are what later lookups and results see.
                String name = securityContentReference.getName().replace("{{", "").replace("}}", "");
                securityContentReference.setName(name);
                externalizedSecurityContentReferenceMap.put(name, securityContentReference);
            } else {
                simpleSecurityContentReferences.add(securityContentReference);
            }
        }

        currentTransportConfiguration.setSimpleSecurityContentReferences(simpleSecurityContentReferences);

        CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
        // For each external parameter, the reference type comes from an externalized reference
        // with the same name. If there is none, a type set on the metadata itself is used, unless
        // it is NONE or was set automatically.
        for (TransportConfigurationParameterData transportConfigurationParameterData : cpiIflowTransportConfigurationData.getExternalConfigurationParameters()) {
            CpiIflowTransportConfigurationParameterMetadata cpiIflowTransportConfigurationParameterMetadata = (CpiIflowTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            String parameterName = cpiIflowTransportConfigurationParameterMetadata.getParameterName();
            Map<String, String> landscapeItemIdToValue = transportConfigurationParameterData.getLandscapeItemIdToValue();

            SecurityContentReference securityContentReference = externalizedSecurityContentReferenceMap.get(parameterName);

            SecurityContentReferenceType securityContentReferenceType;
            if (securityContentReference != null) {
                securityContentReferenceType = securityContentReference.getType();
            } else {
                if (cpiIflowTransportConfigurationParameterMetadata.isSecurityContentReferenceTypeCalculatedAutomatically() || SecurityContentReferenceType.NONE.equals(cpiIflowTransportConfigurationParameterMetadata.getSecurityContentReferenceType())) {
                    continue;
                }
                securityContentReferenceType = cpiIflowTransportConfigurationParameterMetadata.getSecurityContentReferenceType();
            }
            // The flag is set only for parameters that are checked, so a parameter that was
            // auto-typed earlier but no longer has a matching externalized reference stays flagged
            // and is skipped above on every pass.
            cpiIflowTransportConfigurationParameterMetadata.setSecurityContentReferenceTypeCalculatedAutomatically(securityContentReference != null);
            // Writing the type and flag back changes the metadata inside the returned
            // configuration, so the chosen type is kept in its result.
            cpiIflowTransportConfigurationParameterMetadata.setSecurityContentReferenceType(securityContentReferenceType);

            // Uses the same projection filter as the first loop, so the lists read below were
            // created there.
            for (LandscapeItem landscapeItem : landscapeItems) {
                if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                    continue;
                }

                SecurityContentReferenceStorage securityContentReferenceStorage = landscapeItemIdToSecurityContentReferenceStorageMap.get(landscapeItem.getId());
                if (securityContentReferenceStorage == null) {
                    continue;
                }
                // The parameter's value for this item serves as the reference name to look for.
                // For example, parameter "cred" with value "prodCred" on item B is checked as
                // "prodCred" in B's storage.
                String securityContentReferenceName = landscapeItemIdToValue.get(landscapeItem.getId());

                SecurityContentReference securityContentReferenceWithChangedName = new SecurityContentReference(securityContentReferenceName, securityContentReferenceType);

                // Checks a single reference at a time, so a non-empty result means exactly this
                // name was not found in the storage.
                List<SecurityContentReference> notFoundSecurityContentReferences = cpiSecurityContentReferenceService.checkSecurityContentReferences(Collections.singletonList(securityContentReferenceWithChangedName), securityContentReferenceStorage);

                if (CollectionUtils.isNotEmpty(notFoundSecurityContentReferences)) {
                    List<SecurityContentReference> notFoundSecurityContentReferencesForLandscapeItem = landscapeItemIdToNotFoundSecurityContentReferencesMap.get(landscapeItem.getId());
                    // Records the renamed reference, not the flow's placeholder, so the result
                    // shows the name that is missing on that item.
                    notFoundSecurityContentReferencesForLandscapeItem.add(securityContentReferenceWithChangedName);
                }
            }
        }

        // Set at the end, after every parameter has been checked; items with failed storage keep
        // empty lists.
        currentTransportConfiguration.setLandscapeItemIdToNotFoundSecurityContentReferencesMap(landscapeItemIdToNotFoundSecurityContentReferencesMap);
    }

    /**
     * The inherited replacement strategy works on the flow's external configuration parameters.
     */
    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return ((CpiIflowTransportConfigurationData) transportConfigurationData).getExternalConfigurationParameters();
    }

    /**
     * Replaces each value found in the default payload by key and keeps order; keys missing from
     * the payload, or mapped to null, keep their current value. For example, ("timeout", "30",
     * type, description) with defaults {"timeout": "60"} becomes ("timeout", "60", type,
     * description). The result comes from Stream.toList and cannot be modified.
     */
    private List<CpiExternalConfiguration> replaceIFlowExternalizedParametersValuesWithDefaultValues(List<CpiExternalConfiguration> cpiExternalConfigurations, String trackedObjectId, boolean batchMode) {
        Map<String, String> parameters = getDefaultIflowConfigurationPayloadAsMap(trackedObjectId, batchMode);
        return cpiExternalConfigurations.stream()
            .map(config -> {
                String value = parameters.get(config.parameterKey());
                return value != null
                    ? new CpiExternalConfiguration(config.parameterKey(), value, config.dataType(), config.description())
                    : config;
            })
            .toList();
    }

    /**
     * Reads the DEFAULT_IFLOW_CONFIGURATION_PAYLOAD stored for the flow. A missing payload and a
     * payload that cannot be parsed both end in an ApplicationException naming the flow id.
     */
    private Map<String, String> getDefaultIflowConfigurationPayloadAsMap(String trackedObjectId, boolean batchMode) {
        TrackedObjectPayload trackedObjectPayload = trackedObjectPayloadDao.selectByTrackedObjectIdAndPayloadType(trackedObjectId, TrackedObjectPayloadType.DEFAULT_IFLOW_CONFIGURATION_PAYLOAD, batchMode);
        if (trackedObjectPayload == null) {
            throw new ApplicationException("Can't find Default IFlow configuration for IFlow with id '%s'", trackedObjectId);
        }
        try {
            return trackedObjectPayload.getPayloadAs(MAP_TYPE_REFERENCE);
        } catch (JacksonException e) {
            throw new ApplicationException("Can't parse Default IFlow configuration for IFlow with id '%s'", trackedObjectId);
        }
    }
}
