/*
 * Exposes REST endpoints under /api/tracked-object that read, compare, report on and change
 * tracked objects, mostly by passing request data to injected services and wrapping their results
 * in ResponseDto. Nearly every handler first resolves the organization id through the inherited
 * userSearchService and passes it to the service call, so lookups stay within that organization.
 * The token-based download endpoints take the organization id from a validated temporary token
 * instead. Long-running actions (policy updates, target iFlow updates, artifact restoring,
 * resource renaming) return a request or process id, and companion result endpoints read the
 * outcome back by that id; three of them read Hazelcast maps and reject entries of another
 * organization. Binary downloads build a file in a ByteArrayOutputStream, set a
 * Content-Disposition attachment header and return the bytes.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.CpiEndpointService;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.MessageMappingReportBuilderService;
import com.garravan.irt.changetracking.TrackedObjectsDuplicationResolverService;
import com.garravan.irt.changetracking.apiproxypoliciesupdate.dto.UpdateGarravanPoliciesRequest;
import com.garravan.irt.changetracking.apiproxypoliciesupdate.dto.UpdateGarravanPoliciesResult;
import com.garravan.irt.changetracking.artifactrestoring.CpiArtifactsRestoringService;
import com.garravan.irt.changetracking.artifactrestoring.dto.RestoreArtifactsResult;
import com.garravan.irt.changetracking.distributionconfig.CpiIFlowDistributionConfigManagementService;
import com.garravan.irt.changetracking.distributionconfig.dto.CreateDistributionConfigurationRequest;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateDistributionConfigurationSettingsRequest;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.changetracking.dto.CompareSimplifiedIFlowsPartsRequest;
import com.garravan.irt.changetracking.dto.CompareTrackedObjectsRequest;
import com.garravan.irt.changetracking.dto.GetLastVersionOfObjectRequest;
import com.garravan.irt.changetracking.dto.GetPreferredVersionOfObjectRequest;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationMerger;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.IflowResourceManagementProcessApi;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.StartIFlowResourceRenamingProcessResult;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.process.IflowResourceManagementProcessManager;
import com.garravan.irt.changetracking.scenariodocumentation.ScenarioDocumentationService;
import com.garravan.irt.changetracking.scenariodocumentation.dto.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.dto.request.RenameIFlowResourceRequestDto;
import com.garravan.irt.common.dto.request.UploadDeletedArtifactsRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfigurationParameterData;
import com.garravan.irt.common.model.ctt.CpiIFlowMetaData;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.bpmn.BpmnUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.git.GitPipelineValidationService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.ObjectsComparisonTemporaryToken;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.rest.token.ValuesCollectionTemporaryToken;
import com.garravan.irt.service.BlobStoreEntryService;
import com.garravan.irt.service.report.cpitenant.CpiTenantReportService;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.testcase.result.comparison.TrackedObjectsComparisonService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jdom2.JDOMException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@RestController()
@RequestMapping("/api/tracked-object")
public class TrackedObjectController extends TrackedObjectAbstractController {

    /**
     * Header name shared by the four token-based downloads and the scenario documentation
     * download. downloadCpiTenantReport writes the same literal itself, and getObjectBpmnPayload
     * uses HttpHeaders.CONTENT_DISPOSITION with the template below.
     */
    private final static String HEADER_KEY_CONTENT_DISPOSITION = "Content-Disposition";
    /**
     * String.format puts the file name between double quotes exactly as given, so a title of
     * Mappings.xlsx becomes attachment; filename="Mappings.xlsx".
     */
    private final static String HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE = "attachment; filename=\"%s\"";

    /**
     * Every field of this class is final and set once by the constructor, and the handlers keep
     * their working data in local variables, so concurrent requests share only these
     * collaborators.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final CpiObjectService cpiObjectService;
    private final ScenarioDocumentationService scenarioDocumentationService;
    private final CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService;
    private final CpiArtifactsRestoringService cpiIFlowRestoringService;
    private final MessageMappingReportBuilderService messageMappingReportBuilderService;
    private final TrackedObjectsComparisonService trackedObjectsComparisonService;
    private final TrackedObjectsDuplicationResolverService trackedObjectsDuplicationResolverService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final GitPipelineValidationService gitPipelineValidationService;
    private final CpiEndpointService cpiEndpointService;
    /**
     * Starts the resource renaming process in renameResource. The manager field below only reads a
     * process back by id in getRenameIFlowResourceProcessResult.
     */
    private final IflowResourceManagementProcessApi iFlowResourceManagementProcessApi;
    private final IflowResourceManagementProcessManager iflowResourceManagementProcessManager;
    /**
     * Used only through getMap, to read the results of background work from maps named at the call
     * sites. An entry is looked up by the request id that the starting endpoint returned to the
     * client.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Sends the policy update request into the Camel route at
     * direct:apiProxyGarravanPoliciesRouterEntryPoint; no other endpoint uses it.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Read in two places. getObjectBpmnPayload fetches by id and organization.
     * getPayloadWithExternalPropertiesValues fetches by payload id alone, after the owning tracked
     * object has already been found in the organization.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Resolves the token id in the path of each token-based download and checks it against the
     * expected TemporaryTokenType. The token then supplies the organization id and the object ids
     * used to build the report.
     */
    private final TemporaryTokenService temporaryTokenService;
    private final IFlowConfigurationMerger iFlowConfigurationMerger;
    private final BlobStoreEntryService blobStoreService;
    private final CpiTenantReportService cpiTenantReportService;
    private final AgentSearchService agentSearchService;

    /**
     * Spring builds the controller through this constructor. userSearchService and userDao are
     * handed to TrackedObjectAbstractController, and the handlers read userSearchService from
     * there. Each remaining argument is stored in its matching field; the restoring service is
     * kept as cpiIFlowRestoringService.
     */
    public TrackedObjectController(UserSearchService userSearchService,
                                   CpiObjectService cpiObjectService,
                                   ScenarioDocumentationService scenarioDocumentationService,
                                   CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService,
                                   CpiArtifactsRestoringService cpiIFlowRestoringService,
                                   MessageMappingReportBuilderService messageMappingReportBuilderService,
                                   TrackedObjectsComparisonService trackedObjectsComparisonService,
                                   TrackedObjectsDuplicationResolverService trackedObjectsDuplicationResolverService,
                                   TrackedObjectDeletionService trackedObjectDeletionService,
                                   IflowResourceManagementProcessApi iFlowResourceManagementProcessApi,
                                   IflowResourceManagementProcessManager iflowResourceManagementProcessManager,
                                   HazelcastInstance hazelcastInstance,
                                   ProducerTemplate producerTemplate,
                                   BlobStoreEntryDao blobStoreEntryDao,
                                   TemporaryTokenService temporaryTokenService,
                                   GitPipelineValidationService gitPipelineValidationService,
                                   CpiEndpointService cpiEndpointService,
                                   TrackedObjectSearchService trackedObjectSearchService,
                                   IFlowConfigurationMerger iFlowConfigurationMerger,
                                   BlobStoreEntryService blobStoreService, CpiTenantReportService cpiTenantReportService, AgentSearchService agentSearchService, UserDao userDao) {
        super(userSearchService, userDao);
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.cpiObjectService = cpiObjectService;
        this.scenarioDocumentationService = scenarioDocumentationService;
        this.cpiIFlowDistributionConfigManagementService = cpiIFlowDistributionConfigManagementService;
        this.cpiIFlowRestoringService = cpiIFlowRestoringService;
        this.messageMappingReportBuilderService = messageMappingReportBuilderService;
        this.trackedObjectsComparisonService = trackedObjectsComparisonService;
        this.trackedObjectsDuplicationResolverService = trackedObjectsDuplicationResolverService;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.iFlowResourceManagementProcessApi = iFlowResourceManagementProcessApi;
        this.iflowResourceManagementProcessManager = iflowResourceManagementProcessManager;
        this.hazelcastInstance = hazelcastInstance;
        this.producerTemplate = producerTemplate;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.temporaryTokenService = temporaryTokenService;
        this.gitPipelineValidationService = gitPipelineValidationService;
        this.cpiEndpointService = cpiEndpointService;
        this.iFlowConfigurationMerger = iFlowConfigurationMerger;
        this.blobStoreService = blobStoreService;
        this.cpiTenantReportService = cpiTenantReportService;
        this.agentSearchService = agentSearchService;
    }

    @GetMapping(path = "/{id}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTrackedObjectById(@PathVariable("id") String id) {
        log.debug("GET /api/tracked-object/{}", id);
        // Resolving the organization first and passing it to the search keeps the lookup inside
        // that organization; the same opening step recurs in almost every handler here.
        String organizationId = userSearchService.retrieveOrganizationId();
        // The false flag is the same argument that getPayloadWithExternalPropertiesValues passes
        // to this search as its batchMode local.
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(id, organizationId, false);
        // When the search returns null, the null is sent as data and substituteChangeByValue is
        // skipped, because it is only applied to an object that exists.
        if (trackedObject != null) {
            substituteChangeByValue(trackedObject, organizationId);
        }

        return ResponseDto.create().data(trackedObject);
    }

    @GetMapping(path = "/{id}/with-versions-list", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTrackedObjectWithListOfItsVersions(@PathVariable("id") String id) {
        log.debug("GET /api/tracked-object/{}", id);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Unlike the plain lookup, this search also gathers the object's released versions. The
        // result gets the same null guard and substitution as getTrackedObjectById.
        TrackedObject trackedObject = trackedObjectSearchService.getObjectWithListOfItsReleasedVersions(id, organizationId);
        if (trackedObject != null) {
            substituteChangeByValue(trackedObject, organizationId);
        }

        return ResponseDto.create().data(trackedObject);
    }


    @GetMapping(value = "/group/{groupId}", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getObjectsByGroup(@PathVariable("groupId") String groupId) {
        log.debug("GET /api/tracked-object/group/{}", groupId);
        String organizationId = userSearchService.retrieveOrganizationId();
        List<TrackedObject> trackedObjects = trackedObjectSearchService.getObjectsByGroupId(groupId, organizationId);
        // The list goes straight to the list overload of substituteChangeByValue, with no
        // emptiness or null check in this method.
        substituteChangeByValue(trackedObjects, organizationId);
        return ResponseDto.create().data(trackedObjects);
    }

    @GetMapping(value = "/group/{groupId}/cpi-endpoints-linking-data", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiEndpointsLinkingData(@PathVariable("groupId") String groupId) {
        log.debug("GET /api/tracked-object/group/{}/cpi-endpoints-linking-data", groupId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Only the group id and the organization go to the endpoint service, and its
        // CpiEndpointsLinkingData is returned unchanged as data.
        CpiEndpointsLinkingData cpiEndpointsLinkingData = cpiEndpointService.findObjectsLinkedViaCpiEndpoints(groupId, organizationId);
        return ResponseDto.create().data(cpiEndpointsLinkingData);
    }

    @GetMapping(value = "/group/{groupId}/scripts-of-script-collection", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getScriptsOfScriptCollection(@PathVariable("groupId") String groupId) {
        log.debug("GET /api/tracked-object/group/{}/scripts-of-script-collection", groupId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The group's last version is taken as the script collection. Its agent id and object id
        // then select the first-level children.
        TrackedObject scriptCollectionObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(groupId, organizationId);
        // Any other object type stops the request with an ApplicationException naming the object
        // and its actual type, so only a SCRIPT_COLLECTION reaches the child lookup.
        if(!TrackedObjectType.SCRIPT_COLLECTION.equals(scriptCollectionObject.getObjectType())) {
            throw new ApplicationException(String.format("'%s' is a '%s' but not a SCRIPT_COLLECTION", scriptCollectionObject.getName(), scriptCollectionObject.getObjectType()));
        }
        // The trailing false is passed through unchanged, matching the flag used in
        // getTrackedObjectById.
        List<TrackedObject> childTrackedObjects = trackedObjectSearchService.getChildObjects1stLevel(scriptCollectionObject.getAgentId(), scriptCollectionObject.getId(),
                organizationId, false);
        // Only children whose type equals SCRIPT are kept. For a collection with three children,
        // two of them SCRIPT, the response holds those two in the order the search returned them.
        List<TrackedObject> scriptObjects = childTrackedObjects.stream().filter(trackedObject -> trackedObject.getObjectType().equals(TrackedObjectType.SCRIPT)).collect(Collectors.toList());
        return ResponseDto.create().data(scriptObjects);
    }

    @GetMapping(value = "/group/{groupId}/last-version", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastVersionOfObjectByGroupId(@PathVariable("groupId") String groupId) {
        log.debug("GET /api/tracked-object/group/{}/last-version", groupId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The last version is returned as found, without the substituteChangeByValue step that the
        // id-based lookups apply.
        TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(groupId, organizationId);
        return ResponseDto.create().data(trackedObject);
    }

    @PostMapping(value = "/last-version-by-name-type-and-agent-id", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastVersionOfObjectByNameTypeAndAgentId(@RequestBody GetLastVersionOfObjectRequest request) {
        log.debug("POST /api/tracked-object/last-version-by-name-type-and-agent-id. Request body: {}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Name, type and agent id from the request body, together with the organization, identify
        // the object whose last version is returned.
        TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(request.getObjectName(),
                request.getObjectType(), request.getAgentId(), organizationId);
        return ResponseDto.create().data(trackedObject);
    }

    @PostMapping(value = "/preferred-version", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPreferredVersionOfObject(@RequestBody GetPreferredVersionOfObjectRequest request) {
        log.debug("POST /api/preferred-version. Request body: {}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Both the name and the external id with its external version id are passed along. The
        // choice between them is made inside the search service; the controller only adds the
        // organization.
        TrackedObject trackedObject = trackedObjectSearchService.getPreferredVersionOfObjectByNameOrExternalIdAndExternalVersionId(request.getObjectName(),
                request.getObjectType(), request.getAgentId(), request.getExternalId(), request.getExternalVersionId(), organizationId);
        return ResponseDto.create().data(trackedObject);
    }

    @GetMapping(value = "/{id}/with-linked-objects", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getObjectWithLinkedObjects(@PathVariable("id") String id) {
        log.debug("GET /api/tracked-object/{}/with-linked-objects", id);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The initialization parameters ask the search to fill ticket counts, tags, UI information
        // and the SWC used in each link before the object is returned. The final false matches the
        // flag of the other id lookups.
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdWithLinkedObjects(id, organizationId,
                TrackedObjectInitializationParameters.builder()
                        .initCountOfTickets(true)
                        .initTags(true)
                        .initUIInformation(true)
                        .initSwcUsedInTheLink(true)
                        .build(), false);
        // Agent.replacePasswordByStub is applied to the object's agent before the object is placed
        // in the response, so the serialized agent carries whatever that method leaves in the
        // password field.
        Agent.replacePasswordByStub(trackedObject.getAgent());
        // A shared resource gets up-to-date flags for the resources related to it, and an
        // integration flow gets shared resource information for its resources. The two conditions
        // are checked independently, so an object meeting both gets both.
        if (trackedObject.isSharedResource()) {
            cpiObjectService.fillUpToDateFlagForResourcesRelatedToSharedResource(trackedObject, organizationId);
        }
        if (trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
            cpiObjectService.fillSharedResourceInformationForIFlowResources(trackedObject, organizationId);
        }
        // Substitution runs on the object itself and on its child and parent lists, so linked
        // objects pass through the same substitution as the main object.
        substituteChangeByValue(trackedObject, organizationId);
        substituteChangeByValue(trackedObject.getChildObjects(), organizationId);
        substituteChangeByValue(trackedObject.getParentObjects(), organizationId);
        // Besides the object, the response carries three flags. allowedToUseGroovyIde is true when
        // the caller holds any one of ROLE_IRTAdmin, ROLE_IRTOperator or ROLE_IRTManager; the
        // other two are derived from the object type through TrackedObjectType.
        return ResponseDto.create()
                .data(trackedObject)
                .customProperty("allowedToUseGroovyIde", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                        || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
                        || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager"))
                .customProperty("typeAvailableInLandscapeOverview", TrackedObjectType.isAvailableInLandscapeOverview(trackedObject.getObjectType()))
                .customProperty("partnerDirectoryObject", TrackedObjectType.getPartnerDirectoryObjectTypes().contains(trackedObject.getObjectType()));
    }

    /**
     * The comparison service receives both object ids, a false flag, the keep-order choice from
     * the request and the organization. /compare/internal is identical except that the flag is
     * true.
     */
    @PostMapping(value = "/compare", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareVersions(@RequestBody CompareTrackedObjectsRequest compareTrackedObjectsRequest) throws Exception {
        log.debug("POST /api/tracked-object/compare. Request body: {}", compareTrackedObjectsRequest);
        return ResponseDto.create()
                .data(trackedObjectsComparisonService.compareVersions(
                        compareTrackedObjectsRequest.getFirstObjectId(),
                        compareTrackedObjectsRequest.getSecondObjectId(),
                        false,
                        compareTrackedObjectsRequest.isKeepOrderOfTrackedObjects(),
                        userSearchService.retrieveOrganizationId()));
    }

    /**
     * Same call as compareVersions, but with the third argument set to true, the variant this path
     * names internal.
     */
    @PostMapping(value = "/compare/internal", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareInternalPayloadVersions(@RequestBody CompareTrackedObjectsRequest compareTrackedObjectsRequest) throws Exception {
        log.debug("POST /api/tracked-object/compare/internal. Request body: {}", compareTrackedObjectsRequest);
        return ResponseDto.create()
                .data(trackedObjectsComparisonService.compareVersions(
                        compareTrackedObjectsRequest.getFirstObjectId(),
                        compareTrackedObjectsRequest.getSecondObjectId(),
                        true,
                        compareTrackedObjectsRequest.isKeepOrderOfTrackedObjects(),
                        userSearchService.retrieveOrganizationId()));
    }

    /**
     * Object ids and the keep-order choice go to the simplified integration flow comparison; this
     * endpoint has no internal-payload flag.
     */
    @PostMapping(value = "/compare/simplified-IFlow", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareSimplifiedIFlowPayloadVersions(@RequestBody CompareTrackedObjectsRequest compareTrackedObjectsRequest) throws Exception {
        log.debug("POST /api/tracked-object/compare/simplified-IFlow. Request body: {}", compareTrackedObjectsRequest);
        return ResponseDto.create()
                .data(trackedObjectsComparisonService.compareSimplifiedIFlowPayloadVersions(
                        compareTrackedObjectsRequest.getFirstObjectId(),
                        compareTrackedObjectsRequest.getSecondObjectId(),
                        compareTrackedObjectsRequest.isKeepOrderOfTrackedObjects(),
                        userSearchService.retrieveOrganizationId()
                ));
    }

    /**
     * This variant takes old and new payload ids instead of tracked object ids, plus the list of
     * element names. All of them are passed unchanged along with the organization.
     */
    @PostMapping(value = "/compare/simplified-IFlow-parts", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareSimplifiedIFlowPartsPayloadVersions(@RequestBody CompareSimplifiedIFlowsPartsRequest compareSimplifiedIFlowsPartsRequest) throws Exception {
        log.debug("POST /api/tracked-object/compare/simplified-IFlow-parts. Request body: {}", compareSimplifiedIFlowsPartsRequest);
        return ResponseDto.create()
                .data(trackedObjectsComparisonService.compareSimplifiedIFlowPartsPayloadVersions(
                        compareSimplifiedIFlowsPartsRequest.getOldPayloadId(),
                        compareSimplifiedIFlowsPartsRequest.getNewPayloadId(),
                        compareSimplifiedIFlowsPartsRequest.getElementNames(),
                        userSearchService.retrieveOrganizationId()));
    }

    /**
     * Only the two object ids and the organization reach the specification comparison; the
     * request's keep-order flag is not read here.
     */
    @PostMapping(value = "/compare/swagger-specifications", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareSwaggerSpecifications(@RequestBody CompareTrackedObjectsRequest compareTrackedObjectsRequest) throws Exception {
        log.debug("POST /api/tracked-object/compare/swagger-specifications. Request body: {}", compareTrackedObjectsRequest);
        return ResponseDto.create()
                .data(trackedObjectsComparisonService.compareSwaggerSpecifications(
                        compareTrackedObjectsRequest.getFirstObjectId(),
                        compareTrackedObjectsRequest.getSecondObjectId(),
                        userSearchService.retrieveOrganizationId()));
    }

    /**
     * Here both the keep-order choice and the internal-payload choice come from the request body.
     * The other compare endpoints fix the internal flag by their path.
     */
    @PostMapping(value = "/compare/diff-utils", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareUsingDiffUtils(@RequestBody CompareTrackedObjectsRequest compareTrackedObjectsRequest) {
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create()
            .data(trackedObjectsComparisonService.compareUsingJavaDiffUtils(compareTrackedObjectsRequest.getFirstObjectId(),
                compareTrackedObjectsRequest.getSecondObjectId(),
                compareTrackedObjectsRequest.isKeepOrderOfTrackedObjects(),
                compareTrackedObjectsRequest.isCompareInternalPayloads(),
                organizationId
            ));
    }

    /**
     * Returns the document as raw bytes, and the title from the service becomes the download file
     * name.
     */
    @PostMapping(value = "/scenario-documentation", consumes = "application/json", produces = "application/octet-stream")
    @ResponseStatus(HttpStatus.OK)
    public byte[] generateScenarioDocumentationReport(
            @RequestBody GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest,
            HttpServletResponse httpServletResponse
    ) throws Exception {
        log.debug("POST /api/tracked-object/scenario-documentation. Request body: {}", generateScenarioDocumentationReportRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The service method named for the documentation license check builds the report and
        // returns it paired with its title: the left side is the title, and the right side holds
        // the document bytes.
        MutablePair<String, ByteArrayOutputStream> reportTitleAndReport = scenarioDocumentationService.buildScenarioDocumentationIfDocumentationLicenseIsValid(
                generateScenarioDocumentationReportRequest,
                organizationId
        );
        // The finally block closes the buffer whether setting the header or copying the bytes
        // succeeds or throws. toByteArray returns a new array, so the returned bytes stay valid
        // after the close.
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, reportTitleAndReport.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return reportTitleAndReport.getRight().toByteArray();
        } finally {
            reportTitleAndReport.getRight().close();
        }
    }

    @GetMapping(value = "/simplified-iFlow-payload/{tokenId}", produces = "application/octet-stream")
    @ResponseStatus(HttpStatus.OK)
    public byte[] getSimplifiedIFlowPayloadDownload(
        @PathVariable("tokenId") String tokenId,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // The token, not the logged-in user, provides the organization id and the object id. The
        // cast matches the type requested from getAndValidateTemporaryToken and would throw
        // ClassCastException if another token class came back.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken =
            (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(tokenId, TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);
        // The pair's left side is the file title and its right side the simplified payload. It is
        // handled with the same header-and-close sequence as the scenario documentation download.
        MutablePair<String, ByteArrayOutputStream> payloadAndTitle = cpiObjectService.getSimplifiedIFlowPayload(
            temporaryToken.getOrganizationId(), temporaryToken.getObjectId());
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, payloadAndTitle.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return payloadAndTitle.getRight().toByteArray();
        } finally {
            payloadAndTitle.getRight().close();
        }
    }

    /**
     * Spring converts the platform segment to the Platform enum by constant name, so an unknown
     * value fails binding before this method runs. keepOrderOfTrackedObjects is a required query
     * parameter.
     */
    @GetMapping(value = "{platform}/message-mappings-comparison-report/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMessageMappingsComparisonReport(@PathVariable("platform") Platform platform,
                                                     @PathVariable("tokenId") String tokenId,
                                                     @RequestParam("keepOrderOfTrackedObjects") boolean keepOrderOfTrackedObjects,
                                                     HttpServletResponse httpServletResponse) throws Exception {
        // The values collection token carries the values and the organization id. Both go to the
        // comparison report builder together with the platform and the keep-order flag.
        ValuesCollectionTemporaryToken temporaryToken =
            (ValuesCollectionTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(tokenId, TemporaryTokenType.VALUES_COLLECTION_TOKEN);
        MutablePair<String, ByteArrayOutputStream> payloadAndTitle = messageMappingReportBuilderService.buildMessageMappingsComparisonReport(
            temporaryToken.getValues(), platform, keepOrderOfTrackedObjects, temporaryToken.getOrganizationId());
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, payloadAndTitle.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return payloadAndTitle.getRight().toByteArray();
        } finally {
            payloadAndTitle.getRight().close();
        }
    }

    @GetMapping(value = "{platform}/message-mapping-report/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMessageMappingReport(@PathVariable("platform") Platform platform,
                                          @PathVariable("tokenId") String tokenId,
                                          HttpServletResponse httpServletResponse) throws Exception {
        // Uses the same token type as the simplified payload download. Here the token's object id
        // and organization go to buildMessageMappingReport together with the platform.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken =
            (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(tokenId, TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);
        MutablePair<String, ByteArrayOutputStream> payloadAndTitle = messageMappingReportBuilderService.buildMessageMappingReport(
            temporaryToken.getObjectId(), platform, temporaryToken.getOrganizationId());
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, payloadAndTitle.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return payloadAndTitle.getRight().toByteArray();
        } finally {
            payloadAndTitle.getRight().close();
        }
    }

    /**
     * Builds the message mapping report for two integration flows. An objects comparison token
     * provides both object ids and the organization, and the keep-order choice comes from the
     * query string.
     */
    @GetMapping(
        value = "/reports/cpi-iflow/message-mappings-diff-report/{tokenId}",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMessageMappingsComparisonReportByIFlows(@PathVariable("tokenId") String tokenId,
                                                             @RequestParam("keepOrderOfTrackedObjects") boolean keepOrderOfTrackedObjects,
                                                             HttpServletResponse httpServletResponse) throws IOException {
        ObjectsComparisonTemporaryToken temporaryToken =
            (ObjectsComparisonTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(tokenId, TemporaryTokenType.OBJECTS_COMPARISON_TOKEN);
        MutablePair<String, ByteArrayOutputStream> payloadAndTitle = messageMappingReportBuilderService
            .buildMessageMappingsReportForIFlows(temporaryToken.getFirstObjectId(),
                temporaryToken.getSecondObjectId(), keepOrderOfTrackedObjects, temporaryToken.getOrganizationId());
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, payloadAndTitle.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return payloadAndTitle.getRight().toByteArray();
        } finally {
            payloadAndTitle.getRight().close();
        }
    }

    /**
     * Runs the policy update through Camel and answers with a generated request id, which the
     * client passes to the result endpoint below.
     */
    @PostMapping(value = "/update-garravan-policies", produces = "application/json", consumes = "application/json")
    public ResponseDto updateGarravanPolicies(@RequestBody UpdateGarravanPoliciesRequest updateGarravanPoliciesRequest) {
        log.debug("POST /api/tracked-object/update-garravan-policies. Request body: {}", updateGarravanPoliciesRequest);
        // A random UUID identifies this run. It travels to the route as the requestId header and
        // is returned to the client, which links the later result lookup to this call.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        // The route receives the organization and batchMode false as headers, while the request
        // object itself is the message body.
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("batchMode", false);
        // With InOut on a direct endpoint, the route runs in this request thread until it returns.
        // Any reply body is discarded, because the response carries only requestId and a message.
        producerTemplate.sendBodyAndHeaders(
            "direct:apiProxyGarravanPoliciesRouterEntryPoint",
            ExchangePattern.InOut,
            updateGarravanPoliciesRequest,
            headers
        );
        // ADD_OR_RESET selects the add/reset text, and every other action, including a null one,
        // gets the remove text. Calling equals on the constant means a null action does not throw.
        String message = UpdateGarravanPoliciesRequest.Action.ADD_OR_RESET.equals(updateGarravanPoliciesRequest.getAction())
            ? "Started to add/reset Garravan error handling policies"
            : "Started to remove Garravan error handling policies";
        return ResponseDto.create().data(requestId).message(message);
    }

    @GetMapping(path = "/update-garravan-policies/result/{requestId}", produces = "application/json")
    public ResponseDto getUpdateGarravanPoliciesResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/tracked-object/update-garravan-policies/result/{}", requestId);
        // Reads the result map shared through Hazelcast. A result is returned only when it exists
        // and its organization id equals the caller's.
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        if (updateGarravanPoliciesResult != null && userSearchService.retrieveOrganizationId().equals(updateGarravanPoliciesResult.getOrganizationId())) {
            return ResponseDto.create().data(updateGarravanPoliciesResult);
        } else {
            // A missing entry and an entry of another organization produce the same exception
            // text, so the caller cannot tell the two cases apart.
            throw new ApplicationException(String.format("Cannot find UpdateGarravanPoliciesResult with requestId = %s", requestId));
        }
    }

    @GetMapping(value = "/{id}/resources", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIFlowResources(@PathVariable("id") String id) {
        log.debug("GET /api/tracked-object/{}/resources", id);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The resources are fetched by the object id and organization, then pass through the same
        // list substitution as the group lookups.
        List<TrackedObject> iFlowResources = cpiObjectService.getIFlowResources(id, organizationId);
        substituteChangeByValue(iFlowResources, organizationId);
        return ResponseDto.create().data(iFlowResources);
    }

    @PostMapping(value = "/create-distribution-configuration", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createCpiIFlowDistributionConfig(@RequestBody CreateDistributionConfigurationRequest createDistributionConfigurationRequest) {
        log.debug("POST /api/tracked-object/create-distribution-configuration, Request body: {}", createDistributionConfigurationRequest);
        String cpiIFlowDistributionConfigurationId = cpiIFlowDistributionConfigManagementService
            .createCpiIFlowDistributionConfig(userSearchService.retrieveOrganizationId(), createDistributionConfigurationRequest);
        return ResponseDto.create().data(cpiIFlowDistributionConfigurationId).message("Cpi iflow distribution configuration was created!");
    }

    @GetMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiIFlowDistributionConfig(@PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}", cpiIFlowDistributionConfigurationId);

        return ResponseDto.create().data(cpiIFlowDistributionConfigManagementService
            .getCpiIFlowDistributionConfig(userSearchService.retrieveOrganizationId(), cpiIFlowDistributionConfigurationId));
    }

    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/add-iflows", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addiFlowsToCpiIFlowDistributionConfig(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody List<CpiIFlowMetaData> cpiIFlowMetaDataList
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/add-iflows, Request body: {}",
            cpiIFlowDistributionConfigurationId, cpiIFlowMetaDataList);
        // The pair's left side is the configuration id returned by the service, and its right side
        // holds the messages for integration flows that were skipped.
        Pair<String, List<String>> distributionConfigIdAndSkippedIFlowsReasonMessages = cpiIFlowDistributionConfigManagementService
            .addIFlowsToCpiIFlowDistributionConfiguration(
                userSearchService.retrieveOrganizationId(),
                cpiIFlowDistributionConfigurationId,
                cpiIFlowMetaDataList
        );
        // An empty or null message list means nothing was skipped, and the plain success message
        // is returned.
        if (CollectionUtils.isEmpty(distributionConfigIdAndSkippedIFlowsReasonMessages.getRight())) {
            return ResponseDto.create().data(distributionConfigIdAndSkippedIFlowsReasonMessages.getLeft())
                .message("All integration flows were added to the distribution configuration!");
        } else {
            ResponseDto responseDto = ResponseDto.create();
            responseDto.data(distributionConfigIdAndSkippedIFlowsReasonMessages.getLeft());
            // Otherwise the skipped reasons follow a fixed heading, one per line. Skipping flows A
            // and B gives the heading, then a line for A, then a line for B, stored under
            // warningMessage instead of message.
            String warningMessage = String.format("Integration flows were added to the distribution configuration, but some of them were skipped!\n%s",
                StringUtils.join(distributionConfigIdAndSkippedIFlowsReasonMessages.getRight(),"\n"));
            responseDto.put("warningMessage", warningMessage);
            return responseDto;
        }
    }

    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/save", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto saveCpiIFlowDistributionConfig(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody List<CpiIFlowDistributionConfigurationParameterData> distributionConfigurationParameters
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/save, Request body: {}",
            cpiIFlowDistributionConfigurationId, distributionConfigurationParameters);
        // The data returned is the id of the new version produced by the save, not the id in the
        // path.
        String newVersionCpiIFlowDistributionConfigurationId = cpiIFlowDistributionConfigManagementService
            .saveCpiIFlowDistributionConfiguration(
                userSearchService.retrieveOrganizationId(),
                cpiIFlowDistributionConfigurationId,
                distributionConfigurationParameters
        );
        return ResponseDto.create().data(newVersionCpiIFlowDistributionConfigurationId)
            .message("Cpi IFlow distribution configuration was successfully saved");
    }

    /**
     * The role set differs from the configuration edits: ROLE_IRTAdmin, ROLE_IRTDevOpsOperator or
     * ROLE_IRTDevOpsManager may start the update.
     */
    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/update-target-iflows", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTargetIFlowsForCpiIFlowDistributionConfig(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody List<String> iFlowNames
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/update-target-iflows, Request body: {}",
            cpiIFlowDistributionConfigurationId, iFlowNames);
        String requestId = cpiIFlowDistributionConfigManagementService
            .createOrUpdateTargetIFlows(
                userSearchService.retrieveOrganizationId(),
                cpiIFlowDistributionConfigurationId,
                iFlowNames
        );
        // A null request id means the service started nothing. The response then has only a
        // message and no data, so clients tell the two outcomes apart by whether data is present.
        if (requestId != null) {
          return ResponseDto.create().data(requestId)
              .message("Updating target iFlows was successfully started");
        }
        return ResponseDto.create()
            .message("No target Flows with changes were found for update");
    }

    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/detach", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto detachTargetIFlowFromCpiIFlowDistributionConfig(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody String targetIFlowName
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/detach, Request body: {}",
            cpiIFlowDistributionConfigurationId, targetIFlowName);
        // targetIFlowName is the raw body text as Spring's String converter binds it, passed
        // unchanged to the service. The detach produces a new configuration version, whose id is
        // returned.
        String newVersionCpiIFlowDistributionConfigurationId = cpiIFlowDistributionConfigManagementService
            .detachTargetIFlowFromCpiIFlowDistributionConfig(
                userSearchService.retrieveOrganizationId(),
                cpiIFlowDistributionConfigurationId,
                targetIFlowName
        );
        return ResponseDto.create().data(newVersionCpiIFlowDistributionConfigurationId)
            .message("Target iFlow was successfully detached");
    }

    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/delete", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteCpiIFlowDistributionConfiguration(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/delete", cpiIFlowDistributionConfigurationId);
        // This deletion runs through a POST path. The service gets only the organization and the
        // configuration id, and the response uses no result from it.
        cpiIFlowDistributionConfigManagementService
            .deleteCpiIFlowDistributionConfiguration(
                userSearchService.retrieveOrganizationId(),
                cpiIFlowDistributionConfigurationId
        );
        return ResponseDto.create().message("Cpi iFlow distribution configuration was successfully deleted");
    }

    @DeleteMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/delete-from-ctt", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteFromCttCpiIFlowDistributionConfiguration(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/delete-from-ctt", cpiIFlowDistributionConfigurationId);
        // This DELETE variant calls a separate service method, and its success message states that
        // every version was removed from ctt.
        cpiIFlowDistributionConfigManagementService
                .deleteFromCpiIFlowDistributionConfiguration(
                        userSearchService.retrieveOrganizationId(),
                        cpiIFlowDistributionConfigurationId
                );
        return ResponseDto.create().message("Cpi iFlow distribution configuration with all versions was successfully deleted from ctt");
    }

    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/restore", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto restoreCpiIFlowDistributionConfiguration(
            @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/restore", cpiIFlowDistributionConfigurationId);
        // Restoring yields a new configuration id, which is returned as data in place of the path
        // id.
        String newCpiIFlowDistributionConfigurationId = cpiIFlowDistributionConfigManagementService
                .restoreCpiIFlowDistributionConfiguration(
                        userSearchService.retrieveOrganizationId(),
                        cpiIFlowDistributionConfigurationId
                );
        return ResponseDto.create().data(newCpiIFlowDistributionConfigurationId)
                .message("Cpi iFlow distribution configuration was successfully restored");
    }

    @PutMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/update-settings", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateCpiIFlowDistributionConfigurationSettings(
            @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
            @RequestBody UpdateDistributionConfigurationSettingsRequest updateDistributionConfigurationSettingsRequest
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/update-settings, Request body: {}",
                cpiIFlowDistributionConfigurationId, updateDistributionConfigurationSettingsRequest);
        // The path id is only written to the log; the service receives the organization and the
        // request body.
        cpiIFlowDistributionConfigManagementService
                .updateCpiIFlowDistributionConfigurationSettings(
                        userSearchService.retrieveOrganizationId(),
                        updateDistributionConfigurationSettingsRequest
                );
        return ResponseDto.create().message("Cpi iFlow distribution configuration settings was successfully saved");
    }

    @PostMapping(value = "/upload-deleted-artifacts", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto restoreDeletedArtifacts(@RequestBody UploadDeletedArtifactsRequest uploadDeletedArtifactsRequest){
        log.debug("POST /api/tracked-object/upload-deleted-artifacts, Request body: {}", uploadDeletedArtifactsRequest);
        // The service starts the restoring and returns a request id, which the client polls at
        // /upload-deleted-artifacts/result/{requestId}.
        String requestId = cpiIFlowRestoringService
              .restoreDeletedArtifacts(userSearchService.retrieveOrganizationId(), uploadDeletedArtifactsRequest);
        return  ResponseDto.create().data(requestId)
              .message("Restoring artifacts was successfully started");
    }

    @GetMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/update-target-iflows/result/{requestId}", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getUpdatingTargetIFlowsForCpiIFlowDistributionConfigResult(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @PathVariable("requestId") String requestId
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/update-target-iflows/result/{}, Request body",
            cpiIFlowDistributionConfigurationId, requestId);
        // Only requestId keys the lookup. The configuration id in the path appears in the log
        // line, and the organization check works as in the other result endpoints.
        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateTargetIFlowsResultsMap =
            hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        UpdateTargetIFlowsFromDistributionConfigurationResult updateResult = updateTargetIFlowsResultsMap.get(requestId);
        if (updateResult != null && userSearchService.retrieveOrganizationId().equals(updateResult.getOrganizationId())) {
            return ResponseDto.create().data(updateResult);
        } else {
            throw new ApplicationException(String.format("Cannot find UpdateTargetIFlowsFromDistributionConfigurationResult with requestId = %s", requestId));
        }
    }

    @GetMapping(value = "/upload-deleted-artifacts/result/{requestId}", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getUploadingDeletedArtifactsResult(
          @PathVariable("requestId") String requestId
    ) {
        log.debug("POST /api/tracked-object/upload-deleted-artifacts/result/{}", requestId);
        // Reads restoreArtifactsResultMap with the same existence and organization checks as the
        // other result endpoints.
        IMap<String, RestoreArtifactsResult> uploadDeletedArtifactsResultsMap =
              hazelcastInstance.getMap("restoreArtifactsResultMap");
        RestoreArtifactsResult restoreArtifactsResult = uploadDeletedArtifactsResultsMap.get(requestId);
        if (restoreArtifactsResult != null && userSearchService.retrieveOrganizationId().equals(restoreArtifactsResult.getOrganizationId())) {
            return ResponseDto.create().data(restoreArtifactsResult);
        } else {
            throw new ApplicationException(String.format("Cannot find restoreArtifactsResult with requestId = %s", requestId));
        }
    }

    @GetMapping(value = "/bpmnPayload/{payloadId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void getObjectBpmnPayload(@PathVariable("payloadId") String id, HttpServletResponse httpServletResponse) throws IOException, JDOMException {
        String organizationId = userSearchService.retrieveOrganizationId();
        // The entry is looked up within the organization. decompress runs before the payload is
        // read, so the checks and the expansion below work on the entry after decompression.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(id, organizationId, false);
        if (blobStoreEntry != null) {
            blobStoreEntry.decompress();
        }
        byte[] payload;
        // Only a found entry with a payload is passed through BpmnUtils.expandSubprocesses. It is
        // sent as UTF-8 plain text, with an attachment name built from
        // getNameWithExtension("txt").
        if (blobStoreEntry != null && blobStoreEntry.getPayload() != null) {
            payload = BpmnUtils.expandSubprocesses(blobStoreEntry.getPayload());

            String contentDisposition = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, blobStoreEntry.getNameWithExtension("txt"));
            String contentType = MediaType.TEXT_PLAIN_VALUE + ";charset=UTF-8";
            httpServletResponse.addHeader(HttpHeaders.CONTENT_TYPE, contentType);
            httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, contentDisposition);
        } else {
            // Both fallbacks write a short UTF-8 message without the text/plain and attachment
            // headers: "Document wasn't found" for a missing entry and "Payload is empty" for an
            // entry without a payload. No error status is set here.
            payload = blobStoreEntry != null ? "Payload is empty".getBytes(StandardCharsets.UTF_8) : "Document wasn't found".getBytes(StandardCharsets.UTF_8);
        }
        // The bytes are written straight to the servlet output stream, which is why the method
        // returns void and sets the headers before writing.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    @PostMapping(value = "/resolve-duplicates", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resolveDuplicates() {
        // Limited to ROLE_IRTAdmin or ROLE_IRTManager. The organization and a true flag go to the
        // resolver, and the success message is returned once the call comes back.
        trackedObjectsDuplicationResolverService.resolveDuplicates(userSearchService.retrieveOrganizationId(), true);
        return ResponseDto.create().message("Duplicates among ESR latest not-deleted objects were successfully resolved");
    }

    @SuppressWarnings("squid:S4684")
    @DeleteMapping(produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTrackedObjectsByGroupIds(@RequestBody List<String> trackedObjectGroupIds) {
        // DELETE on the base path with a JSON array of group ids as the body. The organization and
        // a true flag go to the deletion service, which is named for also removing related
        // objects.
        log.info("DELETE /api/tracked-object Request body: {}", trackedObjectGroupIds);
        trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsByGroupIds(
            trackedObjectGroupIds, userSearchService.retrieveOrganizationId(), true);
        return ResponseDto.create().message("Related tracked objects were successfully deleted");
    }

    @GetMapping(value = "/{id}/git-pipeline-validation", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getGitPipelineValidationResult(@PathVariable("id") String id) {
        log.info("GET /api/tracked-object/{}/git-pipeline-validation", id);
        // The validation result is fetched for this object id and organization and returned
        // unchanged.
        GitPipelineValidationResult gitPipelineValidationResult =
            gitPipelineValidationService.getPipelineValidationResult(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(gitPipelineValidationResult);
    }

    @PostMapping(value = "/rename-resource", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto renameResource(@RequestBody RenameIFlowResourceRequestDto renameIFlowResourceRequestDto) {
        log.debug("POST /api/tracked-object/rename-resource. Request body: {}", renameIFlowResourceRequestDto);
        // The whole current user is read, not just the organization, because the request also
        // records the user's name and technical id.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // Constructor argument order: user name, technical id, organization id, a fixed false, the
        // client's skip-initial-synchronization choice, the resource's tracked object id, and the
        // new name.
        RenameIFlowResourceRequest renameIFlowResourceRequest = new RenameIFlowResourceRequest(
            currentUser.getName(),
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId(),
            false,
            renameIFlowResourceRequestDto.isSkipInitialSynchronization(),
            renameIFlowResourceRequestDto.getResourceTrackedObjectId(),
            renameIFlowResourceRequestDto.getNewName()
        );
        StartIFlowResourceRenamingProcessResult startIFlowResourceRenamingProcessResult =
                iFlowResourceManagementProcessApi.renameIFlowResource(renameIFlowResourceRequest);
        // Only the process id is returned; the client polls /rename-resource/result/{processId}
        // for the process state.
        return ResponseDto.create()
            .data(startIFlowResourceRenamingProcessResult.getIflowResourceRenamingProcessId())
            .message("IFlow resource renaming process was successfully started");
    }

    @GetMapping(path = "/rename-resource/result/{processId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRenameIFlowResourceProcessResult(@PathVariable("processId") String processId) {
        log.debug("GET /api/tracked-object/rename-resource/result/{}", processId);
        // The process is read by id from the manager and returned as it is.
        RenameIFlowResourceProcess renameIFlowResourceProcess = iflowResourceManagementProcessManager.getRenameIFlowResourceProcess(processId);
        return ResponseDto.create().data(renameIFlowResourceProcess);
    }

    @GetMapping(path = "/{id}/payload-with-external-properties-values", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPayloadWithExternalPropertiesValues(@PathVariable("id") String trackedObjectId,
                                                              @RequestParam(value = "internalPayload", required = false) boolean internalPayload,
                                                              @RequestParam(value = "mergeIFlowModelWithExternalConfiguration", required = false) boolean mergeIFlowModelWithExternalConfiguration) {
        log.debug("GET /api/tracked-object/{}/payload-with-external-properties-values?internalPayload={}&mergeIFlowModelWithExternalConfiguration={}",
                trackedObjectId, internalPayload, mergeIFlowModelWithExternalConfiguration);
        // Spring binds an absent internalPayload or mergeIFlowModelWithExternalConfiguration
        // parameter to false for these primitive booleans. batchMode false is passed to both the
        // search and the blob lookup.
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, userSearchService.retrieveOrganizationId(), batchMode);
        // A missing object becomes a 404 through ResponseStatusException, unlike the id lookups
        // above, which return null data.
        if (trackedObject == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Cannot find tracked object with id = %s", trackedObjectId));
        }
        BlobStoreEntry payload;
        // Merging happens only for CPI_IFLOW objects with the merge flag set. The regular payload
        // is loaded, the merger fills external parameters into it, and internalPayload is not
        // consulted on this branch. Any other type with merge set to true takes the plain branch.
        if (trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW) && mergeIFlowModelWithExternalConfiguration) {
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(trackedObject.getPayloadId(), batchMode);
            payload = iFlowConfigurationMerger.getBlobStoreEntryWithStringifiedPayloadHavingFilledExternalParameters(
                    trackedObject.getId(), blobStoreEntry, trackedObject.getAgentId(), organizationId, batchMode
            );
        } else {
            // internalPayload chooses which payload id is read: true gives the internal payload
            // id, and false or absent gives the regular one. The blob service returns the entry
            // with its payload as a string.
            String finalizedPayload = internalPayload ? trackedObject.getInternalPayloadId() : trackedObject.getPayloadId();
            payload = blobStoreService.getBlobStoreEntryWithStringifiedPayload(finalizedPayload, organizationId);
        }
        return ResponseDto.create().data(payload);
    }

    @GetMapping(value = "/cpi-tenant-report/{agentId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] downloadCpiTenantReport(@PathVariable("agentId") String agentId, HttpServletResponse httpServletResponse) {
        log.debug("GET /api/tracked-object/cpi-tenant-report/{}", agentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The agent is loaded only for its system id, which starts the file name.
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);
        byte[] report = cpiTenantReportService.generateCpiTenantReport(agentId, organizationId);
        // The pattern yyyyMMdd-HHmmss yields an eight-digit date, a hyphen and a six-digit time in
        // the server's default time zone. A report for system X is therefore named "X - Cloud
        // Integration Tenant report - ", then those fifteen characters, then ".xlsx".
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String cpiTenantReportName = String.format("%s - Cloud Integration Tenant report - %s.xlsx", agent.getSystemId(), dateFormat.format(new Date()));
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s\"", cpiTenantReportName);
        // The report bytes are produced before the header is set, so an exception during
        // generation reaches the client without the attachment header.
        httpServletResponse.setHeader(headerKey, headerValue);
        return report;
    }
}
