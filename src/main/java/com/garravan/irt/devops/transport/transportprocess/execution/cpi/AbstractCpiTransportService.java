/*
 * Performs the target-side steps of moving CPI objects from a source agent to a target agent. It
 * applies iflow external configurations and can deploy the iflow afterwards, copies partner
 * directory string and binary parameters, and creates or updates security content objects. It also
 * pushes new bundles for iflows, mappings, script collections, imported archives and function
 * libraries, and copies package documents, custom tags and package metadata.
 * processIFlowConfiguration is the main loop: for each item it resolves the target package once
 * per source package, validates, applies the configuration, deploys and records the outcome.
 * Outcomes are written to the shared ObjectTransportContext objects and to the target
 * TransportItem rows through transportDao.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiImportedArchivesClient;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.CustomTagsConfigurationClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.cpi_api_package.document.FileMetaData;
import com.garravan.integration.cpi.entity.cpi_api_package.document.FileUploadRequest;
import com.garravan.integration.cpi.entity.cpi_api_package.document.UrlUploadRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateImportedArchivesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateValueMappingRequest;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.integration.cpi.entity.tags.CustomTagsConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.TransportEntitiesContextFactory;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.CpiObjectImportExecutionValidator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONObject;

import tools.jackson.databind.ObjectMapper;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.BINARY_PARAMETER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.FILE_DOCUMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.STRING_PARAMETER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.URL_DOCUMENT;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA;

/**
 * Abstract base for CPI transport services. It adds CPI clients and helpers to the shared DAOs and
 * mappers of AbstractTransportService. Fields used below but not declared here, such as
 * transportDao, blobStoreEntryDao, trackedObjectDao and transportConfigurationSimpleService, are
 * inherited from that superclass.
 */
@Slf4j
public abstract class AbstractCpiTransportService extends AbstractTransportService {

    /**
     * Type value sent in UrlUploadRequest when uploadDocuments handles a URL_DOCUMENT object.
     */
    private static final String URL = "Url";
    /**
     * Type value sent in FileMetaData when uploadDocuments handles any document that is not a
     * URL_DOCUMENT.
     */
    private static final String FILE = "File";

    /**
     * Maps an XPath inside a stored package payload to the request setter that receives that
     * element's text. enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload walks this
     * map. ImmutableMap.of keeps insertion order, so the five setters always run in the order
     * listed. To carry over another package property, add one XPath and setter pair here.
     */
    private static final ImmutableMap<String, BiConsumer<String, CreateOrUpdatePackageRequest>> XPATHS_OF_TAGS_IN_CPI_PACKAGE_TO_CREATE_OR_UPDATE_PACKAGE_REQUEST_PROPERTY_SETTER =
            ImmutableMap.of(
                    "/entry/content/m:properties/d:Products",
                    (BiConsumer<String, CreateOrUpdatePackageRequest>) (product, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setProduct(product),
                    "/entry/content/m:properties/d:Industries",
                    (BiConsumer<String, CreateOrUpdatePackageRequest>) (industry, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setIndustry(industry),
                    "/entry/content/m:properties/d:Keywords",
                    (BiConsumer<String, CreateOrUpdatePackageRequest>) (keyword, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setKeyword(keyword),
                    "/entry/content/m:properties/d:LineOfBusiness",
                    (BiConsumer<String, CreateOrUpdatePackageRequest>) (lineOfBusiness, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setLineOfBusiness(lineOfBusiness),
                    "/entry/content/m:properties/d:Countries",
                    (BiConsumer<String, CreateOrUpdatePackageRequest>) (country, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setCountry(country)
            );

    // Content types whose stored payload is used as is, without decompression
    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = ImmutableList.of("zip", "gz", "zlib", "crt");

    /**
     * Looks up the stored credential of a source security content tracked object by its tracked
     * object id.
     */
    protected final SecurityContentCredentialDao securityContentCredentialDao;
    protected final IntegrationContentClient integrationContentClient;
    protected final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    protected final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    protected final CpiValueMappingClient cpiValueMappingClient;
    protected final CpiScriptCollectionClient cpiScriptCollectionClient;
    protected final CpiMessageMappingClient cpiMessageMappingClient;
    protected final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    protected final IntegrationPackageClient integrationPackageClient;
    /**
     * Lists the live artifacts of one type inside a package on an agent; getArtifactData searches
     * this list by technical name.
     */
    protected final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;
    /**
     * Held for subclasses; none of the methods in this class call it.
     */
    protected final TargetTransportItemHandler targetTransportItemHandler;
    protected final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    protected final CustomTagsConfigurationClient customTagsConfigurationClient;
    protected final IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient;
    /**
     * Builds the per-agent RequestContext that every CPI client call here needs. Methods build it
     * once and reuse it for all calls in the same run.
     */
    protected final RequestContextCreationService requestContextCreationService;
    protected final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    protected final SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade;
    protected final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;
    protected final CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService;
    protected final TransportEntitiesContextFactory transportEntitiesContextFactory;
    protected final CpiObjectModelFactory cpiObjectModelFactory;
    /**
     * Records per-item progress and timing at the end of each iteration of
     * processIFlowConfiguration.
     */
    protected final TransportProgressTracer transportProgressTracer;
    protected final CpiImportedArchivesClient cpiImportedArchivesClient;
    protected final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;
    /**
     * Decides whether an iflow configuration import may start for an item. It also handles a
     * source security content object that has no stored credential.
     */
    protected final CpiObjectImportExecutionValidator cpiObjectImportExecutionValidator;
    protected final TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Compares and uploads external configurations. Its boolean result tells the rest of the flow
     * whether a configuration was actually applied.
     */
    protected final IFlowConfigurationProcessor iFlowConfigurationProcessor;

    /**
     * Receives the full dependency set by constructor injection. The dependencies shared by all
     * transport types go to AbstractTransportService and the CPI-specific ones are stored in the
     * final fields below.
     */
    protected AbstractCpiTransportService(TicketMapper ticketMapper,
                                          TrackedObjectsMapper trackedObjectsMapper,
                                          BlobStoreEntryMapper blobStoreEntryMapper,
                                          TransportConfigurationMapper transportConfigurationMapper,
                                          AgentMapper agentMapper,
                                          TransportDao transportDao,
                                          TicketDao ticketDao,
                                          BlobStoreEntryDao blobStoreEntryDao,
                                          AgentDao agentDao,
                                          LandscapeService landscapeService,
                                          SecurityContentCredentialDao securityContentCredentialDao,
                                          IntegrationContentClient integrationContentClient,
                                          CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
                                          ObjectMapper jsonObjectMapper,
                                          CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                          CpiValueMappingClient cpiValueMappingClient,
                                          CpiScriptCollectionClient cpiScriptCollectionClient,
                                          CpiMessageMappingClient cpiMessageMappingClient,
                                          CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
                                          IntegrationPackageClient integrationPackageClient,
                                          TransportConfigurationSimpleService transportConfigurationSimpleService, TrackedObjectDao trackedObjectDao,
                                          CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
                                          TargetTransportItemHandler targetTransportItemHandler,
                                          CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
                                          IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
                                          CustomTagsConfigurationClient customTagsConfigurationClient,
                                          RequestContextCreationService requestContextCreationService,
                                          TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
                                          SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade,
                                          CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
                                          CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService,
                                          TransportEntitiesContextFactory transportEntitiesContextFactory,
                                          CpiObjectModelFactory cpiObjectModelFactory,
                                          TransportProgressTracer transportProgressTracer,
                                          CpiImportedArchivesClient cpiImportedArchivesClient,
                                          PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade,
                                          CpiObjectImportExecutionValidator cpiObjectImportExecutionValidator,
                                          TrackedObjectSearchService trackedObjectSearchService,
                                          IFlowConfigurationProcessor iFlowConfigurationProcessor) {
        // The superclass arguments are passed in the superclass's own parameter order, which
        // differs from the order of this constructor's parameter list, so the two lists must not
        // be matched up by position.
        super(ticketMapper, trackedObjectsMapper, blobStoreEntryMapper, transportConfigurationMapper, agentMapper, landscapeService, jsonObjectMapper, trackedObjectDao, transportDao, ticketDao, blobStoreEntryDao, transportConfigurationSimpleService, agentDao);
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.integrationContentClient = integrationContentClient;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiIntegrationObjectDataRuntimeLoader = cpiIntegrationObjectDataRuntimeLoader;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiValueMappingClient = cpiValueMappingClient;
        this.cpiScriptCollectionClient = cpiScriptCollectionClient;
        this.cpiMessageMappingClient = cpiMessageMappingClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.integrationPackageCustomTagsClient = integrationPackageCustomTagsClient;
        this.customTagsConfigurationClient = customTagsConfigurationClient;
        this.requestContextCreationService = requestContextCreationService;
        this.trackedObjectsComparisonServiceFacade = trackedObjectsComparisonServiceFacade;
        this.securityContentObjectsServiceFacade = securityContentObjectsServiceFacade;
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
        this.cpiIFlowTransportConfigurationService = cpiIFlowTransportConfigurationService;
        this.transportEntitiesContextFactory = transportEntitiesContextFactory;
        this.cpiObjectModelFactory = cpiObjectModelFactory;
        this.transportProgressTracer = transportProgressTracer;
        this.cpiImportedArchivesClient = cpiImportedArchivesClient;
        this.partnerDirectoryParametersServiceFacade = partnerDirectoryParametersServiceFacade;
        this.cpiObjectImportExecutionValidator = cpiObjectImportExecutionValidator;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iFlowConfigurationProcessor = iFlowConfigurationProcessor;
    }

    /**
     * Transports the iflow configuration of each source item to its matching target item. The two
     * item lists are linked by TransportItem.getSourceTransportItemId. Each iteration resolves the
     * target package and the new iflow technical name, asks the validator whether an import may
     * start, and applies the stored or current transport configuration. It deploys when the target
     * landscape item asks for it and then writes the outcome to the target item and its
     * ObjectTransportContext. There is no catch block, so an exception runs the finally block and
     * then leaves the loop and propagates to the caller.
     */
    protected void processIFlowConfiguration(TransportProcess transportProcess, Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
                                             Transport transport, List<TransportItem> sourceTransportItems, List<TransportItem> targetTransportItems,
                                             boolean batchMode) {
        // Start time for the total duration written to the progress log at the end of the method.
        long methodProcessingStartTime = System.currentTimeMillis();
        transportProcess.logProgress(String.format("Processing transport of iflow configurations for %d %s objects", sourceTransportItems.size(), TrackedObjectType.CPI_IFLOW.getTitle()));
        // The source and target agents and landscape items all come from the request that started
        // the transport process, so every item in this call uses the same pair of systems.
        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        // One target RequestContext is created up front and reused for configuration upload and
        // deployment of every item.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();
        Landscape landscape = transport.getLandscape();

        // Indexes the target items by the id of the source item they were created from. A source
        // item is then matched to its target with one map lookup instead of a scan of the list.
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap = Utils.buildIdToObjectMap(targetTransportItems, TransportItem::getSourceTransportItemId);
        // Cache of target packages keyed by source package technical name. It is filled lazily by
        // getTargetPackage, so iflows sharing a package cause only one package lookup on the
        // target.
        Map<String, IntegrationPackage> sourcePackageTechnicalNameToTargetPackageMap = new HashMap<>();
        // The index is kept explicitly because the progress tracer reports the position as index +
        // 1 of the list size. For example, the third of ten items is reported as 3 of 10.
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < sourceTransportItems.size(); indexOfTransportItemInTheList++) {
            long iterationStartTime = System.currentTimeMillis();
            TransportItem sourceTransportItem = sourceTransportItems.get(indexOfTransportItemInTheList);
            TrackedObject sourceIFlow = sourceTransportItem.getTrackedObject();
            // The package technical name is read from the iflow's deserialized additional data. It
            // is the key for the target package cache.
            String sourcePackageTechnicalName = sourceIFlow.getDeserializedAdditionalData().getPackageTechnicalName();
            // Both are declared outside the try block because the finally block needs them. They
            // stay null if a step before their assignment throws.
            ObjectTransportContext objectTransportContext = null;
            String newIFlowId = null;
            try {
                // The package lookup comes first, so its result is available to the validator and
                // to deployment. A missing package is not checked here.
                IntegrationPackage targetPackage = getTargetPackage(
                        targetAgent,
                        targetLandscapeItem,
                        sourcePackageTechnicalNameToTargetPackageMap,
                        sourcePackageTechnicalName,
                        sourceIFlow.isConfigureOnlyContent(),
                        landscape
                );
                // Finds the target item created from this source item. The transport process then
                // returns the context registered under that target item's id.
                TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItemMap.get(sourceTransportItem.getId());
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
                // Derives the iflow's technical name on the target from the source name, the
                // target landscape item, the landscape's naming rules and the
                // configure-only-content flag. This name is the key under which the context is
                // stored in alreadyProcessedCpiObjectsMap.
                newIFlowId = getNewIFlowId(targetLandscapeItem, sourceIFlow, landscape);
                // Looks up the configuration tracked object that was linked to the source iflow
                // before synchronization, keyed by the source tracked object's id. The validator
                // receives it together with the already processed objects.
                String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization = transportProcess.getTrackedObjectIFlowIdToIFlowConfigurationId()
                        .get(objectTransportContext.getSourceTrackedObject().getId());
                boolean possibleToStartImport = cpiObjectImportExecutionValidator.validateIfItIsPossibleToImportIFlowConfiguration(
                        objectTransportContext,
                        targetAgent,
                        newIFlowId,
                        targetLandscapeItem,
                        targetTransportItem,
                        targetPackage,
                        iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                        alreadyProcessedCpiObjectsMap
                );
                // When the validator refuses the import, continue skips the rest of the iteration,
                // but the finally block still runs. The context is therefore still registered and
                // the progress tracer still reports this item.
                if (!possibleToStartImport) {
                    continue;
                }
                // Uses the configuration stored for this source item if there is one, otherwise
                // the current one, for the iflow configuration data type between the two landscape
                // items.
                CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceIFlow,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA
                );
                // Returns true only when the configuration processor uploaded something. That flag
                // drives both the deployment decision and the status update below.
                boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                        currentTransportConfiguration,
                        sourceAgent,
                        targetAgent,
                        landscape,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetTransportItem,
                        newIFlowId,
                        sourceIFlow,
                        targetRequestContext,
                        transportProcess,
                        batchMode
                );
                // No newly created iflow exists in this flow, so null is passed. Deployment can
                // therefore happen only through the configuration-applied branch and only when the
                // target landscape item enables deploy after transport.
                boolean deploymentTriggered = deployIFlowIfNecessary(
                        targetPackage,
                        targetLandscapeItem,
                        targetTransportItem,
                        targetRequestContext,
                        null,
                        iFlowConfigurationApplied
                );
                // Stores whether deployment was started, so the result of the process can report
                // it per object.
                objectTransportContext.setDeploymentTriggered(deploymentTriggered);
                // createdIFlow is null here as well, so the item's status changes only when the
                // configuration was applied. The transported object reference is written in every
                // case.
                updateTargetTransportItemAndTransportTrackedObjectsResultItem(targetPackage, targetTransportItem, newIFlowId, objectTransportContext, null, iFlowConfigurationApplied);
            } finally {
                // Contexts handled by another transport are not registered as processed by this
                // run. A null context means the iteration failed before the context was looked up.
                if (objectTransportContext != null && !TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT.equals(objectTransportContext.getStatus())) {
                    // Registered under the new technical name, so later steps can find this
                    // iflow's outcome by its target name.
                    alreadyProcessedCpiObjectsMap.put(newIFlowId, objectTransportContext);
                }
                transportProgressTracer.traceTransportProgressForItem(
                        transportProcess,
                        objectTransportContext,
                        indexOfTransportItemInTheList + 1,
                        sourceTransportItems.size(),
                        iterationStartTime
                );
            }
        }
        transportProcess.logProgress(String.format("Transport process of iflow configurations for %d %s objects is completed in %d ms",
            sourceTransportItems.size(),
            TrackedObjectType.CPI_IFLOW.getTitle(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));
        // Called once after the loop, so every per-item change to the contexts is synchronized to
        // the stored result in a single pass.
        transportProcess.syncResult();
    }

    /**
     * Writes the outcome of an iflow step to the target transport item and its context. A newly
     * created iflow takes priority. In that case the item is marked SYNCHRONIZATION_REQUIRED, its
     * tracked object link is cleared and its name and modification date are taken from the created
     * iflow. An applied configuration alone only sets the context's status and item id. The item
     * is persisted and the transported object reference is set whether or not either branch ran.
     */
    protected void updateTargetTransportItemAndTransportTrackedObjectsResultItem(IntegrationPackage targetPackage,
                                                                                 TransportItem targetTransportItem,
                                                                                 String newIFlowId,
                                                                                 ObjectTransportContext objectTransportContext,
                                                                                 CpiIntegrationObjectData createdIFlow,
                                                                                 boolean iFlowConfigurationApplied) {
        if (createdIFlow != null) {
            // After this the item still needs synchronization, because it no longer points to a
            // tracked object on the target system.
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setTrackedObjectId(null);
            targetTransportItem.setObjectModificationDate(createdIFlow.getModificationDate());
            targetTransportItem.setObjectName(createdIFlow.getTechnicalName());
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } else if (iFlowConfigurationApplied) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        }
        // The item is saved even when neither branch ran, so changes made earlier, such as the
        // serialized not-found security references from applyIFlowConfiguration, are persisted
        // here.
        transportDao.updateTransportItem(targetTransportItem);
        // The context records the target technical name and the target package name, so the
        // transported object is identified on the target system.
        objectTransportContext.setTransportedObject(
                new TransportedCpiObject(newIFlowId, targetPackage.getTechnicalName(), CPI_IFLOW)
        );
    }

    /**
     * Completes the transport configuration for the target landscape item and records the security
     * content references that could not be resolved. It makes sure a configuration tracked object
     * exists and then uploads the external configurations. It returns the processor's result,
     * which is true when an upload happened.
     */
    protected boolean applyIFlowConfiguration(CurrentTransportConfiguration currentTransportConfiguration,
                                              Agent sourceAgent,
                                              Agent targetAgent,
                                              Landscape landscape,
                                              LandscapeItem sourceLandscapeItem,
                                              LandscapeItem targetLandscapeItem,
                                              TransportItem sourceTransportItem,
                                              TransportItem targetTransportItem,
                                              String newIFlowId,
                                              TrackedObject sourceIFlow,
                                              RequestContext targetRequestContext,
                                              TransportProcess transportProcess,
                                              boolean batchMode) {
        // With a single argument isNoneBlank behaves like isNotBlank. Security reference details
        // are therefore added only for items that carry a stored configuration id, and they are
        // added for both the source and the target landscape item.
        if (StringUtils.isNoneBlank(sourceTransportItem.getStoredTransportConfigurationId())) {
            cpiIFlowTransportConfigurationService.enrichTransportConfigurationSecurityContentReferencesInfo(
                    currentTransportConfiguration,
                    landscape,
                    sourceIFlow,
                    Arrays.asList(sourceLandscapeItem.getId(), targetLandscapeItem.getId()),
                    batchMode
            );
        }
        // Starts from the references already known to be missing on the target landscape item.
        // Simple references checked against the target's storage are added to that list below.
        List<SecurityContentReference> notFoundSecurityContentReferences = currentTransportConfiguration.getLandscapeItemIdToNotFoundSecurityContentReferencesMap().get(targetLandscapeItem.getId());
        List<SecurityContentReference> simpleSecurityContentReferences = currentTransportConfiguration.getSimpleSecurityContentReferences();
        SecurityContentReferenceStorage securityContentReferenceStorage = currentTransportConfiguration.getLandscapeItemIdToSecurityContentReferenceStorageMap().get(targetLandscapeItem.getId());
        // Without a reference storage for the target, only the references already marked as not
        // found are recorded and no further check runs.
        if (securityContentReferenceStorage != null) {
            notFoundSecurityContentReferences.addAll(
                    cpiSecurityContentReferenceService.checkSecurityContentReferences(simpleSecurityContentReferences, securityContentReferenceStorage)
            );
        }
        // Writing the list into the deserialized data is not enough. serializeAdditionalData must
        // follow, so the stored form carries the list when the item is later saved by
        // transportDao.updateTransportItem.
        targetTransportItem.getDeserializedAdditionalData().setNotFoundSecurityContentReferences(notFoundSecurityContentReferences);
        targetTransportItem.serializeAdditionalData();
        // Picks the external configurations that apply to the target landscape item from the
        // current transport configuration.
        List<CpiExternalConfiguration> cpiExternalConfigurations = CpiTransportConfigurationUtils.getCpiExternalConfigurations(
                targetLandscapeItem,
                currentTransportConfiguration
        );

        // Creates the configuration tracked object when it is needed, using the source agent's
        // organization, the literal "SYSTEM" and the configuration data. This happens before the
        // upload attempt.
        cpiIFlowTransportConfigurationService.createTransportConfigurationTrackedObjectIfNecessary(sourceAgent.getOrganizationId(), "SYSTEM", landscape,
                sourceIFlow, currentTransportConfiguration.getTransportConfigurationData());

        // The upload goes to the new technical name on the target. Its boolean result is what
        // callers treat as "configuration applied".
        return iFlowConfigurationProcessor.uploadIfDifferent(
                newIFlowId,
                cpiExternalConfigurations,
                targetRequestContext,
                transportProcess,
                targetTransportItem
        );
    }

    /**
     * Starts deployment only when the target landscape item's additional data enables deploy after
     * transport. A created iflow is deployed by its own external id and technical name. Otherwise,
     * an applied configuration deploys the tracked object already linked to the target item, using
     * its external id and name. It returns true exactly when a deploy call was made, and false
     * when the flag is off or there is nothing to deploy.
     */
    protected boolean deployIFlowIfNecessary(IntegrationPackage targetPackage,
                                             LandscapeItem targetLandscapeItem,
                                             TransportItem targetTransportItem,
                                             RequestContext targetRequestContext,
                                             CpiIntegrationObjectData createdIFlow,
                                             boolean iFlowConfigurationApplied) {
        if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
            // A created iflow takes precedence over an applied configuration, so an iflow is
            // deployed at most once per call.
            if (createdIFlow != null) {
                cpiIntegrationFlowClient.deployIFlow(
                        targetRequestContext,
                        targetPackage.getExternalId(),
                        createdIFlow.getExternalId(),
                        createdIFlow.getTechnicalName()
                );
                return true;
            } else if (iFlowConfigurationApplied) {
                TrackedObject targetTrackedObject = targetTransportItem.getTrackedObject();
                cpiIntegrationFlowClient.deployIFlow(
                        targetRequestContext,
                        targetPackage.getExternalId(),
                        targetTrackedObject.getExternalId(),
                        targetTrackedObject.getName()
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only the direct children of the parent tracked object whose type is one of
     * TrackedObjectType's CPI external resource types. Grandchildren and other child types are
     * dropped, and an object with no children gives an empty list.
     */
    protected List<TrackedObject> getExternalResources(TrackedObject parentTrackedObject, boolean batchMode) {
        return trackedObjectSearchService
                .getChildObjects1stLevel(parentTrackedObject.getAgentId(), parentTrackedObject.getId(), parentTrackedObject.getOrganizationId(), batchMode)
                .stream()
                        .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()))
                        .collect(Collectors.toList());
    }

    /**
     * Copies one partner directory string parameter from the previous agent to the target agent
     * under a new name. The parameter id and pid are taken from the tracked object names. The
     * payload is the stored blob, rewritten for inbound conversion endpoints, and the target
     * parameter is updated if it exists or created otherwise. The item is then marked
     * SYNCHRONIZATION_REQUIRED and the context gets the new name. Any Exception is handed to
     * DefaultExceptionHandler with the context instead of propagating.
     */
    protected void transportStringParameter(TransportProcess transportProcess, Agent prevAgent, Agent targetAgent, TransportItem targetTransportItem, String newStringParamName, ObjectTransportContext objectTransportContext, Landscape landscape, boolean batchMode) {
        try {
            // The previous tracked object, not the source one, supplies the name, the payload id
            // and the organization of the parameter being copied.
            TrackedObject prevStringParam = objectTransportContext.getPrevTrackedObject();
            // A parameter's tracked object name holds both its parameter id and its pid;
            // PartnerDirectoryUtils splits them apart.
            String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(prevStringParam.getName());
            String pid = PartnerDirectoryUtils.retrievePidFromName(prevStringParam.getName());

            // The previous parameter must still exist on the previous agent. An exception thrown
            // by the check lands in the catch block below.
            Optional<PartnerDirectoryParameter> prevStringParameter = partnerDirectoryParametersServiceFacade.retrieveStringParameter(paramId, pid, prevAgent);
            Assert.isTrue(prevStringParameter.isPresent(), "Couldn't find prev string parameter" + prevStringParam.getName());

            // The new name is split the same way, giving the id and pid under which the parameter
            // is looked up and written on the target.
            String targetParamId = PartnerDirectoryUtils.retrieveParamIdFromName(newStringParamName);
            String targetPid = PartnerDirectoryUtils.retrievePidFromName(newStringParamName);
            Optional<PartnerDirectoryParameter> targetStringParameter = partnerDirectoryParametersServiceFacade.retrieveStringParameter(targetParamId, targetPid, targetAgent);


            // The payload is read from the blob store entry of the previous tracked object, within
            // its organization. The batch flag is passed as false here.
            BlobStoreEntry stringParamBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(prevStringParam.getPayloadId(), prevStringParam.getOrganizationId(), false);
            // The rewrite is decided by the source parameter id, not the target one.
            byte[] payload = retrieveStringParameterPayloadUsingParamIdCriteria(paramId, stringParamBlobStoreEntry, landscape);
            PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(targetParamId, targetPid, payload, prevStringParam, targetAgent.getId());

            PartnerDirectoryParameter newStringParameter;
            // An existing target parameter decides between update and create. This check ran
            // before the write.
            if (targetStringParameter.isPresent()) {
                // Runs before the update, while the target parameter still holds its earlier
                // state, so that state can be restored on rollback. Creation has no earlier object
                // and skips this step.
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newStringParamName, STRING_PARAMETER, batchMode);
                newStringParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(targetPartnerDirectoryParameterRequest, targetAgent, transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(), batchMode);
            } else {
                newStringParameter = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameter(targetPartnerDirectoryParameterRequest, targetAgent, transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(), batchMode);
            }

            // A null reply from create or update is turned into an ApplicationException, so it
            // ends up in the same handler as other failures.
            if (newStringParameter == null) {
                throw new ApplicationException(String.format("Couldn't find string param %s", newStringParamName));
            }
            // The item name is rebuilt from the pid and id returned by the target, not from the
            // requested name. The stored name therefore matches what the target system actually
            // holds.
            String transportItemName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(newStringParameter.getPid(), newStringParameter.getId());
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newStringParameter.getModificationDate());
            targetTransportItem.setObjectName(transportItemName);
            // Persisted before the context is updated. If persistence fails, the context is not
            // marked as created and the handler records the failure.
            transportDao.updateTransportItem(targetTransportItem);
            objectTransportContext.setTransportItemId(targetTransportItem.getId());

            objectTransportContext.setTransportedObject(new TransportedCpiObject(transportItemName, STRING_PARAMETER));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Loads the live artifacts of the given type in the package from the agent and returns the
     * first one whose technical name equals artifactTechnicalName. The comparison is exact and
     * case-sensitive. It returns null when nothing matches, including when the package has no
     * artifacts of that type.
     */
    protected CpiIntegrationObjectData getArtifactData(Agent agent, IntegrationPackage integrationPackage, String artifactTechnicalName, TrackedObjectType trackedObjectType) {
        // The package is identified to the loader by its technical name, displayed name and
        // external id together.
        List<CpiIntegrationObjectData> artifactsInThePackage = cpiIntegrationObjectDataRuntimeLoader.getArtifactsByPackage(
                agent,
                integrationPackage.getTechnicalName(),
                integrationPackage.getDisplayedName(),
                integrationPackage.getExternalId(),
                trackedObjectType
        );
        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
        // The scan stops at the first match, so when two artifacts share a technical name the
        // earlier one in the loader's list wins.
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }

        if (artifactCpiIntegrationObjectData != null) {
            return artifactCpiIntegrationObjectData;
        } else {
            return null;
        }
    }

    /**
     * Binary counterpart of transportStringParameter with the same sequence of steps. The
     * difference is that the payload is chosen by content type and can be rewritten for interface
     * and receiver determination URLs. Failures are handled the same way, through
     * DefaultExceptionHandler.
     */
    protected void transportBinaryParameter(TransportProcess transportProcess, Agent prevAgent, Agent targetAgent, TransportItem targetTransportItem, String newBinaryParamName, ObjectTransportContext objectTransportContext, Landscape landscape, boolean batchMode) {
        try {
            TrackedObject prevBinaryParam = objectTransportContext.getPrevTrackedObject();
            String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(prevBinaryParam.getName());
            String pid = PartnerDirectoryUtils.retrievePidFromName(prevBinaryParam.getName());

            // The previous binary parameter must exist on the previous agent; the check works as
            // in the string variant.
            Optional<PartnerDirectoryParameter> prevBinaryParameter = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(paramId, pid, prevAgent);
            Assert.isTrue(prevBinaryParameter.isPresent(), "Couldn't find prev binary parameter" + prevBinaryParam.getName());

            String targetParamId = PartnerDirectoryUtils.retrieveParamIdFromName(newBinaryParamName);
            String targetPid = PartnerDirectoryUtils.retrievePidFromName(newBinaryParamName);
            Optional<PartnerDirectoryParameter> targetBinaryParameter = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(targetParamId, targetPid, targetAgent);


            BlobStoreEntry binaryParamBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(prevBinaryParam.getPayloadId(), prevBinaryParam.getOrganizationId(), false);
            // The previous tracked object is passed along because its content type and stored
            // determination URLs decide how the payload is prepared.
            byte[] payload = retrieveBinaryParameterPayloadUsingParamIdAndContentTypeCriteria(paramId, prevBinaryParam, binaryParamBlobStoreEntry, landscape);
            PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(targetParamId, targetPid, payload, prevBinaryParam, targetAgent.getId());

            PartnerDirectoryParameter newBinaryParameter;
            // As for string parameters, the rollback id is saved only on the update path and
            // before the update runs.
            if (targetBinaryParameter.isPresent()) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newBinaryParamName, BINARY_PARAMETER, batchMode);
                newBinaryParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(targetPartnerDirectoryParameterRequest, targetAgent, transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(), batchMode);
            } else {
                newBinaryParameter = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameter(targetPartnerDirectoryParameterRequest, targetAgent, transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(), batchMode);
            }

            // A null reply becomes an ApplicationException and is handled by the catch block
            // below.
            if (newBinaryParameter == null) {
                throw new ApplicationException(String.format("Couldn't find binary param %s", newBinaryParamName));
            }
            String transportItemName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(newBinaryParameter.getPid(), newBinaryParameter.getId());
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newBinaryParameter.getModificationDate());
            targetTransportItem.setObjectName(transportItemName);
            transportDao.updateTransportItem(targetTransportItem);
            objectTransportContext.setTransportItemId(targetTransportItem.getId());

            objectTransportContext.setTransportedObject(new TransportedCpiObject(transportItemName, BINARY_PARAMETER));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Creates or updates a security content object of the given type on the target under a new
     * name. The source object's stored credential and its JSON payload are turned into a request
     * through SecurityContentRequestFactory. The deploy time returned by the target becomes the
     * item's modification date, and the source credential id is stored in the item's additional
     * data. Any Exception goes to DefaultExceptionHandler.
     */
    protected void transportSecurityContentObject(TrackedObjectType objectType, Agent targetAgent, TransportItem targetTransportItem, String newSecurityContentObjectName, ObjectTransportContext objectTransportContext, boolean batchMode) {
        try {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            // The credential is looked up by the source tracked object id, so a source object
            // without a stored credential cannot be transported.
            SecurityContentCredential sourceSecurityContentCredential = securityContentCredentialDao.selectByTrackedObjectId(sourceTrackedObject.getId());

            // A missing credential is not an exception. The validator records the absence on the
            // item and the context, and the method returns without calling the target.
            if (sourceSecurityContentCredential == null) {
                cpiObjectImportExecutionValidator.handleSecurityContentCredentialAbsence(
                        targetTransportItem,
                        objectTransportContext,
                        objectType,
                        sourceTrackedObject.getName()
                );
                return;
            }

            // The tracked object's payload is JSON text. It is parsed into a JSONObject that feeds
            // the request factory together with the credential.
            BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(sourceTrackedObject.getPayloadId(), batchMode);
            JSONObject jsonObject = new JSONObject(payloadEntry.stringifyPayload().getStringifiedPayload());
            // Whether the target already has an object of this type under the new name is decided
            // from the last tracked version on the target agent, not from a live call to the
            // target system.
            TrackedObject targetTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(newSecurityContentObjectName, objectType, targetAgent.getId(), targetAgent.getOrganizationId(), true, batchMode);
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
            SecurityContentRequest securityContentRequest = SecurityContentRequestFactory.createSecurityContentRequest(objectType, newSecurityContentObjectName, sourceSecurityContentCredential, jsonObject);

            SecurityContent newSecurityContentObject = null;
            // A tracked target object means update, after saving its id for rollback. Otherwise
            // the object is created.
            if (targetTrackedObject != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newSecurityContentObjectName, objectType, batchMode);
                newSecurityContentObject = securityContentObjectsServiceFacade.updateSecurityContentObject(targetRequestContext, securityContentRequest, objectType);
            } else {
                newSecurityContentObject = securityContentObjectsServiceFacade.createSecurityContentObject(targetRequestContext, securityContentRequest, objectType);
            }

            // A null reply from create or update is turned into an ApplicationException so it
            // reaches the shared handler.
            if (newSecurityContentObject == null) {
                throw new ApplicationException(String.format("Couldn't find newSecurityContentObject %s", newSecurityContentObjectName));
            }

            // The item keeps the requested name, and its modification date is the deploy time
            // reported by the target system.
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newSecurityContentObject.getDeployedOn());
            targetTransportItem.setObjectName(newSecurityContentObjectName);
            // The source credential id is kept in additional data and serialized before the item
            // is saved, so it is part of the persisted row.
            targetTransportItem.getDeserializedAdditionalData().setSourceSecurityContentCredentialId(sourceSecurityContentCredential.getId());
            targetTransportItem.serializeAdditionalData();
            transportDao.updateTransportItem(targetTransportItem);
            objectTransportContext.setTransportItemId(targetTransportItem.getId());

            objectTransportContext.setTransportedObject(new TransportedCpiObject(newSecurityContentObjectName, objectType));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Builds an update request for an imported archives artifact in the target package and sends
     * it through the runtime artifact client. The package is identified by both its external id
     * and its technical name.
     */
    protected void updateImportedArchives(RequestContext targetRequestContext,
                                        String externalId,
                                        String name,
                                        String description,
                                        IntegrationPackage targetPackage,
                                        String comment,
                                        byte[] bundledModel) {
        UpdateImportedArchivesRequest updateRequest = UpdateImportedArchivesRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .build();

        // Imported archives are updated through the runtime artifact client.
        cpiRuntimeArtifactClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Same request shape as updateImportedArchives, with function library data. It is also sent
     * through the runtime artifact client.
     */
    protected void updateFunctionLibraries(RequestContext targetRequestContext,
                                         String externalId,
                                         String name,
                                         String description,
                                         IntegrationPackage targetPackage,
                                         String comment,
                                         byte[] bundledModel) {
        UpdateFunctionLibrariesRequest updateRequest = UpdateFunctionLibrariesRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .build();

        cpiRuntimeArtifactClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Sends a new bundled model for a message mapping in the target package through the message
     * mapping client.
     */
    protected void updateMessageMapping(RequestContext targetRequestContext,
                                      String externalId,
                                      String name,
                                      String description,
                                      IntegrationPackage targetPackage,
                                      String comment,
                                      byte[] bundledModel) {
        UpdateMessageMappingRequest updateRequest = UpdateMessageMappingRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .build();

        cpiMessageMappingClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Sends a new bundled model for a script collection in the target package through the script
     * collection client.
     */
    protected void updateScriptCollection(RequestContext targetRequestContext,
                                        String externalId,
                                        String name,
                                        String description,
                                        IntegrationPackage targetPackage,
                                        String comment,
                                        byte[] bundledModel) {
        UpdateScriptCollectionRequest updateRequest = UpdateScriptCollectionRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .build();

        cpiScriptCollectionClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Sends a new bundled model for a value mapping through the value mapping client. Unlike the
     * script, mapping, archive and library variants, it also forwards additional attributes.
     */
    protected void updateValueMapping(RequestContext targetRequestContext,
                                    String externalId,
                                    String name,
                                    String description,
                                    IntegrationPackage targetPackage,
                                    String comment,
                                    AdditionalAttributes additionalAttributes,
                                    byte[] bundledModel) {
        UpdateValueMappingRequest updateRequest = UpdateValueMappingRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .additionalAttrs(additionalAttributes)
            .build();

        cpiValueMappingClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Deletes each given document from the target system, one client call per document, logging a
     * progress line before each. Documents are identified by their object type's enum name and
     * their tracked name. An empty list logs a count of zero and makes no client calls.
     */
    protected void executeDocumentDeletionToTargetPackage(List<TrackedObject> documents, Agent targetAgent, TransportProcess transportProcess) {
        // Created once before the loop and shared by all deletion calls.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        transportProcess.logProgress(String.format("Deleting %d documents", documents.size()));
        documents.forEach(document -> {
            String trackedObjectType = document.getObjectType().getTitle().toLowerCase();
            transportProcess.logProgress(String.format("Deleting %s %s, version : %s", trackedObjectType, document.getDisplayedName(), document.getVersion()));

            cpiIntegrationDocumentClient.deleteDocument(targetRequestContext, document.getObjectType().name(), document.getName());
        });
    }

    /**
     * Finds the documents stored under the target package with this technical name. It looks up
     * the latest PACKAGE tracked object on the target agent, takes its FILE_DOCUMENT and
     * URL_DOCUMENT children, and re-queries those ids for their alive actual versions. It returns
     * an empty list when the package is not tracked on the target.
     */
    protected List<TrackedObject> retrieveDocumentsFromPackageTechnicalName(String targetTechnicalName, Agent targetAgent, boolean batchMode) {
        // The search is limited to the target agent's organization and agent and to the latest
        // version of a PACKAGE with exactly this name.
        TrackedObjectSearchCriteria trackedObjectSearchCriteriaForTargetPackage = TrackedObjectSearchCriteria
                .builder(targetAgent.getOrganizationId())
                .agentId(targetAgent.getId())
                .isLastObjects(true)
                .objectTypes(Collections.singletonList(PACKAGE))
                .objectNames(Collections.singletonList(targetTechnicalName))
                .build();
        List<TrackedObject> packagesOfTargetSystem = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteriaForTargetPackage, batchMode);
        // No tracked package on the target means there is nothing to delete or compare, so an
        // empty list is returned.
        if (packagesOfTargetSystem.isEmpty()) {
            log.debug("not available package persisted -- agent {},name {}", targetAgent.getSystemId(), targetTechnicalName);
            return Collections.emptyList();
        }
        // If several packages match, only the first returned one is used.
        List<TrackedObject> persistedDocuments = getDocumentsOfPackage(packagesOfTargetSystem.get(0), batchMode);
        // Re-querying by id with the alive actual version filter returns each document's current
        // live version rather than the child rows linked to the package version.
        TrackedObjectSearchCriteria trackedObjectSearchCriteriaForPersistedDocuments = TrackedObjectSearchCriteria
                .builder(targetAgent.getOrganizationId())
                .useAliveActualVersion()
                .trackedObjectIds(persistedDocuments.stream().map(AbstractEntity::getId).collect(Collectors.toList()))
                .build();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteriaForPersistedDocuments, batchMode);
    }

    /**
     * Copies five package properties from the stored payload of the previous package into the
     * create or update request: products, industries, keywords, line of business and countries.
     * The payload is decompressed and parsed as XML. For each XPath in the mapping, the element's
     * text is passed to the matching setter. Properties whose element is missing or repeated stay
     * as they already are in the request.
     */
    protected void enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(CreateOrUpdatePackageRequest createOrUpdatePackageRequest, TrackedObject prevPackage, boolean batchMode) {
        log.debug("start enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload technicalName : {}", createOrUpdatePackageRequest.getTechnicalName());
        // The blob is read within the previous package's organization, using the caller's batch
        // flag.
        BlobStoreEntry packagePayload = blobStoreEntryDao.getByIdAndOrganizationId(prevPackage.getPayloadId(), prevPackage.getOrganizationId(), batchMode);
        byte[] decompressedPayload = packagePayload.getDecompressedPayload();
        Document document = XMLUtils.parseDocument(decompressedPayload);
        XPATHS_OF_TAGS_IN_CPI_PACKAGE_TO_CREATE_OR_UPDATE_PACKAGE_REQUEST_PROPERTY_SETTER.forEach((xpath, createOrUpdatePackageRequestPropertySetter) -> {
            List<Element> elements = XMLUtils.selectNodes(document, xpath);
            // Exactly one match is required. With zero or several matches the property is skipped,
            // so the request value is never set from an ambiguous element.
            if (elements.size() != 1) {
                return;
            }
            // The element's text is passed to the setter unchanged. For example, a single
            // d:Products element with text "X" results in setProduct("X").
            createOrUpdatePackageRequestPropertySetter.accept(elements.get(0).getText(), createOrUpdatePackageRequest);
        });
    }

    /**
     * Returns the FILE_DOCUMENT and URL_DOCUMENT children of the given package tracked object;
     * other child types are excluded.
     */
    protected List<TrackedObject> getDocumentsOfPackage(TrackedObject prevPackage, boolean batchMode) {
        return trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
                Collections.singletonList(prevPackage.getId()),
                ImmutableList.of(FILE_DOCUMENT, URL_DOCUMENT),
                batchMode
        );
    }

    /**
     * Builds the same alive-actual-version search by tracked object id as
     * retrieveDocumentsFromPackageTechnicalName, scoped to the target agent's organization. Its
     * result is meant for uploadDocumentsToTargetPackage.
     */
    protected TrackedObjectSearchCriteria buildDocumentsSearchCriteriaForImport(List<TrackedObject> persistedDocuments, Agent targetAgent) {
        return TrackedObjectSearchCriteria
                .builder(targetAgent.getOrganizationId())
                .useAliveActualVersion()
                .trackedObjectIds(persistedDocuments.stream().map(AbstractEntity::getId).collect(Collectors.toList()))
                .build();
    }

    /**
     * Runs the given document search and uploads each document found to the target package,
     * logging the count and one line per document. Returns early, before any request context is
     * created, when the search finds nothing.
     */
    protected void uploadDocumentsToTargetPackage(IntegrationPackage targetIntegrationPackage, TrackedObjectSearchCriteria trackedObjectSearchCriteria, TransportProcess transportProcess, Agent agent, boolean batchMode) {
        log.debug("start uploadDocumentsToTargetPackage to package {}", targetIntegrationPackage.getDisplayedName());
        List<TrackedObject> documentsAsTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (documentsAsTrackedObjects.isEmpty()) {
            log.debug("not available documentsAsTrackedObjects in package {}", targetIntegrationPackage.getDisplayedName());
            return;
        }
        // One request context for the given agent serves all uploads in this call.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);

        transportProcess.logProgress(String.format("Uploading %d documents", documentsAsTrackedObjects.size()));
        // Documents are uploaded one at a time in search order. An exception from one upload stops
        // the rest, because there is no catch block here.
        documentsAsTrackedObjects.forEach(documentAsTrackedObject -> {
            String trackedObjectType = documentAsTrackedObject.getObjectType().getTitle().toLowerCase();
            transportProcess.logProgress(String.format("Uploading %s %s, version : %s", trackedObjectType, documentAsTrackedObject.getDisplayedName(), documentAsTrackedObject.getVersion()));

            uploadDocuments(targetIntegrationPackage, documentAsTrackedObject, targetRequestContext, batchMode);
        });
    }

    /**
     * Aligns the target package's custom tags with the source in three steps. First, every tag
     * configured on the target but missing from the source list is set to an empty value on this
     * package. Next, source tag names unknown to the target configuration are added to it.
     * Finally, every source tag value is written to the package. For example, with target tags A
     * and B and source tags B=1 and C=2, A is cleared, C is added to the configuration, and then
     * B=1 and C=2 are written.
     */
    protected void addCustomTagsToTargetPackage(List<CustomTag> sourceSystemCustomTags, IntegrationPackage integrationPackage, TransportProcess transportProcess, Agent agent) {
        log.debug("start addCustomTagsToTargetPackage");
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);

        // The tag configuration is global on the target system, not per package. This list is read
        // once and reused by all three steps.
        List<CustomTagsConfiguration> customTagsInTargetSystem = customTagsConfigurationClient.getCustomTagsConfiguration(targetRequestContext);
        customTagsInTargetSystem.forEach(existingCustomTag -> {
            Optional<CustomTag> tagToUpdate = sourceSystemCustomTags.stream()
                    .filter(customTagOfSourcePackage -> customTagOfSourcePackage.getName().equals(existingCustomTag.getTagName()))
                    .findFirst();
            // Only exact, case-sensitive name matches count, so a tag whose name differs only by
            // case is cleared and then also treated as new.
            if (!tagToUpdate.isPresent()) {
                transportProcess.logProgress(String.format("Proceed to empty tag %s in target system", existingCustomTag.getTagName()));
                log.debug("Proceed to empty custom tag {} that doesnt exist in source system", existingCustomTag.getTagName());
                // An empty string clears the value on this package only; the tag's configuration
                // stays in place.
                integrationPackageCustomTagsClient.updateCustomTags(targetRequestContext, integrationPackage.getTechnicalName(), existingCustomTag.getTagName(), "");
            }
        });

        // Keeps only the source tags whose names do not appear in the target configuration and
        // turns each into a new configuration entry. A name repeated in the source list produces
        // one entry per occurrence.
        List<CustomTagsConfiguration> customTagsToBeAddedInTargetSystem = sourceSystemCustomTags.stream()
                .filter(
                        customTagInSourceSystem -> customTagsInTargetSystem.stream()
                                .noneMatch(customTagInTargetSystem -> customTagInTargetSystem.getTagName().equals(customTagInSourceSystem.getName()))
                )
                .map(customTagInSourceSystem -> CustomTagsConfiguration.builder()
                        .tagName(customTagInSourceSystem.getName())
                        .isMandatory(customTagsInTargetSystem.stream()
                                .filter(
                                        customTagConfiguration -> customTagConfiguration.getTagName().equals(customTagInSourceSystem.getName())
                                )
                                .findFirst()
                                .orElse(CustomTagsConfiguration.builder().isMandatory(false).build())
                                .isMandatory())
                        .build()
                )
                .collect(Collectors.toList());
        if (!customTagsToBeAddedInTargetSystem.isEmpty()) {
            transportProcess.logProgress(String.format("Proceed to create new %d tags globally", customTagsToBeAddedInTargetSystem.size()));
            log.debug("customTagsConfiguration is different in the target system, missing tags : {}", customTagsToBeAddedInTargetSystem);
            // The new entries are appended to the existing configuration list, so the create call
            // receives the complete configuration, old tags included, and not just the additions.
            customTagsInTargetSystem.addAll(customTagsToBeAddedInTargetSystem);

            // This runs before the per-package updates below, which also write values for the
            // newly added tag names.
            customTagsConfigurationClient.createCustomTagsConfiguration(targetRequestContext, customTagsInTargetSystem);
        }

        transportProcess.logProgress(String.format("Update %d tags", sourceSystemCustomTags.size()));
        // Every source tag is written, including tags that already have the same value on the
        // target.
        sourceSystemCustomTags.forEach(customTag -> {
            transportProcess.logProgress(String.format("Update tag %s", customTag.getName()));
            log.debug("proceed to update custom tag {} with value {}", customTag.getName(), customTag.getValue());
            integrationPackageCustomTagsClient.updateCustomTags(targetRequestContext, integrationPackage.getTechnicalName(), customTag.getName(), customTag.getValue());
        });
    }

    /**
     * Sends a new bundled model, with additional attributes, for an iflow in the target package
     * through the integration flow client. It uses the same request fields as updateValueMapping.
     */
    protected void updateIFlow(RequestContext targetRequestContext,
                                String externalId,
                                String name,
                                String description,
                                IntegrationPackage targetPackage,
                                String comment,
                                AdditionalAttributes additionalAttributes,
                                byte[] bundledModel) {
        UpdateIFlowRequest updateRequest = UpdateIFlowRequest.builder()
                .id(externalId)
                .name(name)
                .description(description)
                .packageExternalId(targetPackage.getExternalId())
                .packageTechnicalName(targetPackage.getTechnicalName())
                .comment(comment)
                .bundledModel(bundledModel)
                .additionalAttrs(additionalAttributes)
                .build();

        cpiIntegrationFlowClient.updateArtifact(targetRequestContext, updateRequest);
    }


    /**
     * Uploads one document to the target package. A URL_DOCUMENT is sent as a URL upload carrying
     * a single URL from its additional data. Every other type is sent as a file upload of the
     * decompressed blob payload. A file whose payload is null or empty is skipped with a debug log
     * and nothing is sent.
     */
    private void uploadDocuments(IntegrationPackage targetIntegrationPackage, TrackedObject documentAsTrackedObject, RequestContext targetRequestContext, boolean batchMode) {
        log.debug("start uploadDocuments documentName : {}", documentAsTrackedObject.getName());
        // The URL and file name come from additional data deserialized from the raw string. The
        // document description comes from the tracked object's already deserialized additional
        // data.
        TrackedObject.AdditionalData additionalData = TrackedObject.deserializeAdditionalData(documentAsTrackedObject.getAdditionalData());
        if (URL_DOCUMENT.equals(documentAsTrackedObject.getObjectType())) {
            // The document variant of AdditionalAttributes is written with its full package name
            // because the design-time AdditionalAttributes is already imported.
            com.garravan.integration.cpi.entity.cpi_api_package.document.AdditionalAttributes additionalAttributes = com.garravan.integration.cpi.entity.cpi_api_package.document.AdditionalAttributes
                            .builder()
                            .url(ImmutableList.of(additionalData.getUrl()))
                            .build();

            UrlUploadRequest urlUploadRequest = UrlUploadRequest.builder()
                    .type(URL)
                    .description(documentAsTrackedObject.getDeserializedAdditionalData().getDocumentDescription())
                    .artifactExternalId(documentAsTrackedObject.getExternalId())
                    .version(documentAsTrackedObject.getVersion())
                    .name(documentAsTrackedObject.getDisplayedName())
                    .description(additionalData.getDocumentDescription())
                    .additionalAttrs(additionalAttributes)
                    .build();
            cpiIntegrationDocumentClient.uploadUrl(targetRequestContext, targetIntegrationPackage.getExternalId(), urlUploadRequest);
        } else {
            // The file's bytes come from the blob store entry named by the document's payload id
            // and are decompressed before upload.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(documentAsTrackedObject.getPayloadId(), batchMode);
            byte[] file = blobStoreEntry.getDecompressedPayload();
            // ArrayUtils.isEmpty is true for both null and zero length, so neither case reaches
            // the upload call.
            if (ArrayUtils.isEmpty(file)) {
                log.debug("file with empty content {}", additionalData.getFileName());
                return;
            }
            FileMetaData fileMetaData = FileMetaData.builder()
                    .description(documentAsTrackedObject.getDeserializedAdditionalData().getDocumentDescription())
                    .artifactExternalId(documentAsTrackedObject.getExternalId())
                    .version(documentAsTrackedObject.getVersion())
                    .name(documentAsTrackedObject.getDisplayedName())
                    .fileName(additionalData.getFileName())
                    .type(FILE)
                    .build();

            // The file bytes and their metadata are sent together in one request to the target
            // package's external id.
            FileUploadRequest fileUploadRequest = FileUploadRequest.builder()
                    .file(file)
                    .fileMetaData(fileMetaData)
                    .build();
            cpiIntegrationDocumentClient.uploadFile(targetRequestContext, targetIntegrationPackage.getExternalId(), fileUploadRequest);
        }
    }

    /**
     * Chooses the bytes written to the target string parameter. When the parameter id denotes an
     * inbound conversion endpoint and the landscape does not apply NO_ACTION to iflow technical
     * names, the stored URL is mapped to its target path. Otherwise the decompressed payload is
     * returned unchanged.
     */
    private byte[] retrieveStringParameterPayloadUsingParamIdCriteria(String paramId, BlobStoreEntry blobStoreEntry, Landscape landscape) {
        byte[] payload;
        // Reads the landscape's technical name mapping rule for iflows. When no rule exists for
        // CPI_IFLOW this is null.
        ParameterMappingRule parameterMappingRule = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getObjectTypeToTechnicalNameMappingRuleMap()
                .get(TrackedObjectType.CPI_IFLOW);
        // A missing rule counts as "not NO_ACTION", so the URL rewrite is still applied when no
        // iflow rule is configured.
        boolean isIFlowTechnicalNameNoAction = parameterMappingRule != null && parameterMappingRule.getRuleType() == RuleType.NO_ACTION;
        if (PartnerDirectoryUtils.identifyInboundConversionEndpointUsingParamId(paramId) && !isIFlowTechnicalNameNoAction) {
            // The stored payload is decoded as UTF-8 and passed to getTargetUrlPath with a null
            // second argument. The mapped URL is then encoded back as UTF-8.
            String targetInboundConversionEndpointUrl = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules()
                    .getTargetUrlPath(new String(blobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8), null);
            payload = targetInboundConversionEndpointUrl.getBytes(StandardCharsets.UTF_8);
        } else {
            // Non-endpoint parameters, and all parameters when the iflow rule is NO_ACTION, are
            // copied as stored.
            payload = blobStoreEntry.getDecompressedPayload();
        }
        return payload;
    }

    /**
     * True only when the tracked object has stored interface determination URLs and the parameter
     * id denotes an interface determination object. Both conditions must hold.
     */
    private boolean checkIfInterfaceDetermination(TrackedObject trackedObject, String paramId){
        return CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()) && PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingParamId(paramId);
    }

    /**
     * True only when the tracked object has stored embedded interface determination URLs and the
     * parameter id denotes a receiver determination object.
     */
    private boolean checkIfEmbeddedInterface(TrackedObject trackedObject, String paramId){
        return CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls()) && PartnerDirectoryUtils.identifyReceiverDeterminationObjectUsingParamId(paramId);
    }

    /**
     * Chooses the bytes written to the target binary parameter. The starting payload is the raw
     * stored bytes for content types in CONTENT_TYPES_WITHOUT_COMPRESSION and the decompressed
     * bytes otherwise. Unless iflow names use NO_ACTION, it is then rewritten for interface
     * determination URLs and for embedded interface determination URLs, each only when its check
     * passes.
     */
    private byte[] retrieveBinaryParameterPayloadUsingParamIdAndContentTypeCriteria(String paramId, TrackedObject previousTrackedObject, BlobStoreEntry blobStoreEntry, Landscape landscape) {
        byte[] payload;
        // Content type is read from the previous tracked object's additional data. For example,
        // "zip" returns getPayload() as is, while any content type not in the list returns
        // getDecompressedPayload().
        if (CONTENT_TYPES_WITHOUT_COMPRESSION.contains(previousTrackedObject.getDeserializedAdditionalData().getContentType())) {
            payload = blobStoreEntry.getPayload();
        } else {
            payload = blobStoreEntry.getDecompressedPayload();
        }
        // The same iflow NO_ACTION check as for string parameters; a missing rule allows
        // rewriting.
        ParameterMappingRule parameterMappingRule = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getObjectTypeToTechnicalNameMappingRuleMap()
                .get(TrackedObjectType.CPI_IFLOW);
        boolean isIFlowTechnicalNameNoAction = parameterMappingRule != null && parameterMappingRule.getRuleType() == RuleType.NO_ACTION;
        // Each rewrite passes only the URL list that matches its own check to the facade, along
        // with the landscape.
        if (checkIfInterfaceDetermination(previousTrackedObject, paramId) && !isIFlowTechnicalNameNoAction) {
            payload = partnerDirectoryParametersServiceFacade.updateInterfaceDeterminationParamPayloadByLandscapeRule(landscape, payload, previousTrackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls());
        }
        // This second rewrite starts from the output of the first, so when both checks pass the
        // two rewrites are applied in sequence.
        if (checkIfEmbeddedInterface(previousTrackedObject, paramId) && !isIFlowTechnicalNameNoAction) {
            payload = partnerDirectoryParametersServiceFacade.updateInterfaceDeterminationParamPayloadByLandscapeRule(landscape, payload, previousTrackedObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls());
        }
        return payload;
    }

    /**
     * Derives the iflow's technical name on the target with the same helper and landscape rules
     * used for package names, using the iflow type and the source's configure-only-content flag.
     */
    private String getNewIFlowId(LandscapeItem targetLandscapeItem, TrackedObject sourceIFlow, Landscape landscape) {
        return CpiTransportConfigurationUtils.createNewTechnicalName(
                sourceIFlow.getName(),
                targetLandscapeItem,
                CPI_IFLOW,
                sourceIFlow.isConfigureOnlyContent(),
                landscape
        );
    }

    /**
     * Returns the target package for a source package technical name, calling the target system
     * only on the first request for that name. The target name is derived from the source name
     * with the package naming rules, and the client looks it up by technical name.
     */
    private IntegrationPackage getTargetPackage(Agent targetAgent,
                                                LandscapeItem targetLandscapeItem,
                                                Map<String, IntegrationPackage> sourcePackageTechnicalNameToTargetPackageMap,
                                                String sourcePackageTechnicalName,
                                                boolean isConfigureOnlyContent,
                                                Landscape landscape) {
        // containsKey is used instead of a null check on get, so once a name is looked up it is
        // never queried again, even if the lookup returned null.
        if (!sourcePackageTechnicalNameToTargetPackageMap.containsKey(sourcePackageTechnicalName)) {
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
            IntegrationPackage targetPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
                    targetRequestContext,
                    CpiTransportConfigurationUtils.createNewTechnicalName(
                            sourcePackageTechnicalName,
                            targetLandscapeItem,
                            PACKAGE,
                            isConfigureOnlyContent,
                            landscape
                    )
            );
            // The cache is keyed by the source name, not the derived target name, because the
            // caller only has the source name when it asks.
            sourcePackageTechnicalNameToTargetPackageMap.put(sourcePackageTechnicalName, targetPackage);
        }
        // Any null stored by the client lookup is returned here as well; this method does not
        // check for a missing package.
        return sourcePackageTechnicalNameToTargetPackageMap.get(sourcePackageTechnicalName);
    }
}
