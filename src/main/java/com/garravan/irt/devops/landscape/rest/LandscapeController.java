/*
 * Exposes the landscape REST API under /api/landscape: listing and reading landscapes, creating,
 * updating, archiving and deleting them, managing binary links between them, testing and
 * validating parameter mapping rules, and building lists of users and OAuth clients that can be
 * assigned to a landscape. Each handler logs the request where it does, delegates the work to an
 * injected service, and wraps the result, a message or an editable flag in the ResponseDto
 * builder. Most handlers first resolve the caller's organization through userSearchService and
 * pass it on, so lookups and changes stay within that organization. Handlers that change data are
 * restricted by @Secured to the IRTAdmin and IRTLandscapeManager roles, while several read
 * handlers report the same role check as the editable flag. Beyond the injected collaborators and
 * two configured prefixes, the controller keeps no state between requests.
 */
package com.garravan.irt.devops.landscape.rest;

import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IrtOauthClientServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsLookupAcrossLandscapeServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterType;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeDeletionService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.landscape.ParameterMappingRulesTestingService;
import com.garravan.irt.devops.landscape.domain.LandscapeInfoService;
import com.garravan.irt.devops.landscape.domain.LandscapeLinksLookupService;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.DeleteBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.TestParameterMappingRuleRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.LandscapeInfoResponse;
import com.garravan.irt.devops.landscape.dto.response.TestParameterMappingRuleResponse;
import com.garravan.irt.devops.landscape.dto.response.UsersWhoCanBeAddedToLandscapeResponse;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
import org.springframework.beans.factory.annotation.Value;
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

@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping("/api/landscape")
public class LandscapeController {

    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeService landscapeService;
    private final LandscapeDeletionService landscapeDeletionService;
    private final LandscapeInfoService landscapeInfoService;
    private final LandscapeLinksLookupService landscapeLinksLookupService;
    private final ParameterMappingRulesTestingService parameterMappingRulesTestingService;
    private final UserSearchService userSearchService;
    private final IrtOauthClientServiceFacade irtOauthClientServiceFacade;
    private final TrackedObjectsLookupAcrossLandscapeServiceFacade trackedObjectsLookupAcrossLandscapeServiceFacade;
    private final UserDao userDao;
    /**
     * Consulted only by getAllLandscapes, and only when the caller asks to see only the landscapes
     * they may work with.
     */
    private final LandscapeAccessValidator landsacapeAccessValidator;

    /**
     * Read from configuration and returned, together with transportIdPrefix, only by
     * getLandscapeGlobalConfig as defaultTicketPrefix.
     */
    @Value("${irt.config.ticket-id-prefix}")
    private String ticketIdPrefix;

    @Value("${irt.config.transport-id-prefix}")
    private String transportIdPrefix;

    @GetMapping(
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllLandscapes(
        @RequestParam(value = "fetchOnlyAllowedForCurrentUser", required = false) boolean fetchOnlyAllowedForCurrentUser,
        @RequestParam(value = "excludeCompositeLandscapes", required = false) boolean excludeCompositeLandscapes,
        @RequestParam(value = "excludeLandscapesWithEnabledReplication", required = false) boolean excludeLandscapesWithEnabledReplication,
        @RequestParam(value = "includeArchivedLandscapes", required = false) boolean includeArchivedLandscapes,
        @RequestParam(value = "excludeNonFirstLandscapesWithLockedVersionWorkflow", required = false) boolean excludeNonFirstLandscapesWithLockedVersionWorkflow
    ) {
        log.debug(
            "GET /api/landscape?fetchOnlyAllowedForCurrentUser={}&excludeCompositeLandscapes={}&excludeLandscapesWithEnabledReplication={}&includeArchivedLandscapes={}&excludeNonFirstLandscapesWithLockedVersionWorkflow={}",
            fetchOnlyAllowedForCurrentUser,
            excludeCompositeLandscapes,
            excludeLandscapesWithEnabledReplication,
            includeArchivedLandscapes,
            excludeNonFirstLandscapesWithLockedVersionWorkflow
        );
        // The two fixed literals are passed on every call whatever the request says, and
        // fetchOnlyAllowedForCurrentUser is not forwarded at all, because that flag is applied
        // afterwards in the stream filter.
        List<Landscape> landscapes = landscapeSearchService.getLandscapes(
            false,
            excludeCompositeLandscapes,
            excludeLandscapesWithEnabledReplication,
            true,
            includeArchivedLandscapes,
            excludeNonFirstLandscapesWithLockedVersionWorkflow,
            userSearchService.retrieveOrganizationId()
        );

        // When the flag is false, the short-circuiting OR keeps every landscape and the validator
        // is never called. When it is true, each landscape goes through the validator. For
        // example, 5 landscapes where the validator accepts 2 gives a 2-element response.
        // Stream.toList returns an unmodifiable list.
        List<Landscape> filteredByOnlyAllowedForCurrentUserAndAccessValidatorList = landscapes.stream()
            .filter(landscape -> !fetchOnlyAllowedForCurrentUser || landsacapeAccessValidator.checkIfUserCanWorkWithLandscape(landscape))
            .toList();
        // The data is always returned, while editable only tells the client whether the caller
        // holds either management role. The same expression appears in getLandscapesOverview and
        // canModifyLandscapes, so all three must change together.
        return ResponseDto.create()
            .data(filteredByOnlyAllowedForCurrentUserAndAccessValidatorList)
            .editable(AuthorizationUtils.isAuthorityGranted(
                "ROLE_IRTAdmin"
            ) || AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager"));
    }

    @GetMapping(
        value = "/overview",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLandscapesOverview() {
        log.debug("GET /api/landscape/overview");
        // Unlike the other read handlers, this one passes no organization id from the controller,
        // so any scoping has to happen inside prepareLandscapeInfos.
        return ResponseDto.create()
            .data(landscapeInfoService.prepareLandscapeInfos())
            .editable(AuthorizationUtils.isAuthorityGranted(
                "ROLE_IRTAdmin"
            ) || AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager"));
    }

    @GetMapping(
        value = "/landscapes-by-agent-id-and-group-id/{agentId}/{groupId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLandscapesByAgentIdAndObjectGroupId(
        @PathVariable("agentId") String agentId,
        @PathVariable("groupId") String groupId
    ) {
        // Both path segments are passed through as raw strings, together with the caller's
        // organization, and the resulting infos go back unchanged with no editable flag.
        List<LandscapeInfoResponse> landscapes = landscapeInfoService.getLandscapeInfosByAgentIdAndObjectGroupId(
            agentId,
            groupId,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create()
            .data(landscapes);
    }

    @PostMapping(
        value = "/landscape-links-by-int-object-ids",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLandscapeLinksByIntegrationObjectIds(
        @RequestBody List<String> integrationObjectIds
    ) {
        log.debug("POST /api/landscape/landscape-links-by-int-object-ids, request body: {}", integrationObjectIds);
        // The body is a plain JSON array of ids, and the service's map from string keys to short
        // infos goes back to the client as is.
        Map<String, List<LandscapeShortInfo>> landscapeLinks = landscapeLinksLookupService.getLandscapeLinksByIntegrationObjectIds(
            integrationObjectIds,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create()
            .data(landscapeLinks);
    }

    @PostMapping(
        value = "/landscape-links-by-test-case-ids",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLandscapeLinksByTestCaseIds(
        @RequestBody List<String> testCaseIds
    ) {
        log.debug("POST /api/landscape/landscape-links-by-test-case-ids, request body: {}", testCaseIds);
        // Same shape of request as the integration-object variant, but the service returns one
        // flat list, not a per-key map.
        List<LandscapeShortInfo> landscapeLinks = landscapeLinksLookupService.getLandscapeLinksByTestCaseIds(
            testCaseIds,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create()
            .data(landscapeLinks);
    }

    /**
     * Mapped as POST so that the list of agent system ids can travel in the JSON body. The ids and
     * the caller's organization go straight to the search service.
     */
    @PostMapping(
        value = "/virtual-landscape-items",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getVirtualLandscapeItems(@RequestBody List<String> agentSystemIds) {
        log.debug("GET /api/landscape/virtual-landscape-items");
        return ResponseDto.create()
            .data(landscapeSearchService.getVirtualLandscapeItems(userSearchService.retrieveOrganizationId(), agentSystemIds));
    }

    @PostMapping(
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createLandscape(@RequestBody CreateLandscapeRequest createLandscapeRequest) {
        log.debug("POST /api/landscape. Body: {}", createLandscapeRequest);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // The organization and requester are overwritten from the authenticated user, so any
        // values the client put in the body are discarded. Both setters must run before
        // createLandscape, which receives the mutated request.
        createLandscapeRequest.setOrganizationId(currentUser.getOrganizationId());
        createLandscapeRequest.setRequestedBy(currentUser.getName());
        Landscape landscape = landscapeService.createLandscape(createLandscapeRequest);
        // Only the new landscape's id goes back as data, so a client wanting the full object has
        // to fetch it again by id.
        return ResponseDto.create()
            .data(landscape.getId())
            .message("Landscape was successfully created");
    }

    @PutMapping("/archive/{id}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public void archiveLandscape(@PathVariable String id) {
        log.debug("PUT /api/landscape/archive/{}", id);
        // A named local keeps the last argument readable. Requests arriving through this endpoint
        // are never treated as batch mode.
        boolean batchMode = false;
        landscapeService.archiveLandscape(
            id,
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail(),
            userSearchService.retrieveOrganizationId(),
            batchMode
        );
    }

    @PostMapping(
        value = "/test-parameter-mapping-rule",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testParameterMappingRule(
        @RequestBody TestParameterMappingRuleRequest testParameterMappingRuleRequest
    ) {
        log.debug("POST /api/landscape/test-parameter-mapping-rule. Body: {}", testParameterMappingRuleRequest);
        // The service applies the submitted rule to the sample value and returns the transformed
        // value, which fills the response's testTargetValue.
        String testTargetValue = parameterMappingRulesTestingService.testParameterMappingRule(
            testParameterMappingRuleRequest.getParameterMappingRule(),
            testParameterMappingRuleRequest.getTestValue()
        );

        TestParameterMappingRuleResponse testParameterMappingRuleResponse = new TestParameterMappingRuleResponse();
        testParameterMappingRuleResponse.setTestTargetValue(testTargetValue);

        // Only queue-name rules get the extra validation, and for any other type
        // queueNamesValidationMessage stays unset. The constant is on the left so a null parameter
        // type simply fails the check, but the request must carry a rule, or this line throws
        // NullPointerException.
        if (ParameterType.QUEUE_NAME.equals(testParameterMappingRuleRequest.getParameterMappingRule().getParameterType())) {
            String queueNamesValidationMessage = parameterMappingRulesTestingService.validateQueueNames(
                testParameterMappingRuleRequest,
                userSearchService.retrieveOrganizationId()
            );
            testParameterMappingRuleResponse.setQueueNamesValidationMessage(queueNamesValidationMessage);
        }

        return ResponseDto.create().data(testParameterMappingRuleResponse);
    }

    @PutMapping(
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateLandscape(
        @RequestBody UpdateLandscapeRequest updateLandscapeRequest
    ) {
        log.debug("PUT /api/landscape. Body: {}", updateLandscapeRequest);
        // The current user is loaded only for its technical id, while the organization comes from
        // a separate lookup. Both go to the service next to the request, and the response carries
        // only a success message.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        landscapeService.updateLandscape(updateLandscapeRequest, userSearchService.retrieveOrganizationId(), currentUser.getTechnicalId());
        return ResponseDto.create()
            .message("Landscape was successfully updated");
    }

    @GetMapping(
        path = "/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getLandscapeById(@PathVariable("id") String id) {
        log.debug("GET /api/landscape/{}", id);
        // The landscape is loaded with its successors and predecessors within the caller's
        // organization, and the two trailing false flags are fixed for this endpoint.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
            id, userSearchService.retrieveOrganizationId(), false, false
        );
        // Mutates the loaded landscape in place, so it has to run after loading and before the
        // object goes into the response that gets serialized.
        landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors();
        return ResponseDto.create().data(landscape);
    }

    @GetMapping(
        path = "/default-parameter-mapping-rules",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getDefaultParameterMappingRulesList() {
        log.debug("GET /api/landscape/default-parameter-mapping-rules");
        return ResponseDto.create().data(landscapeService.getDefaultParameterMappingRules());
    }

    @DeleteMapping(
        path = "/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    public ResponseDto deleteLandscape(@PathVariable("id") String id) {
        log.debug("DELETE /api/landscape/{}", id);
        // Deletion is scoped to the caller's organization, and if the service fails it throws and
        // the success message is never built.
        landscapeDeletionService.deleteLandscape(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Landscape was successfully deleted");
    }

    @PostMapping(
        value = "/{landscapeId}/tracked_objects/lookup",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto lookupTrackedObjectsAcrossLandscape(
        @PathVariable("landscapeId") String landscapeId,
        @RequestBody LookupTrackedObjectsAcrossLandscapeRequest lookupTrackedObjectsAcrossLandscapeRequest
    ) {
        // The organization is resolved once and reused for both the lookup and the user name
        // substitution, so both work on the same organization's data.
        String organizationId = userSearchService.retrieveOrganizationId();
        List<TrackedObject> trackedObjects = trackedObjectsLookupAcrossLandscapeServiceFacade.lookupTrackedObjectsAcrossLandscape(
            landscapeId,
            lookupTrackedObjectsAcrossLandscapeRequest,
            organizationId,
            false,
            false
        );
        // Rewrites changeBy on the returned objects in place before they are serialized, so
        // clients see the substituted names.
        substituteChangeByValue(trackedObjects, organizationId);
        return ResponseDto.create().data(trackedObjects);
    }

    @PostMapping(
        path = "/add-binary-landscape-links",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addBinaryLandscapeLinks(
        @RequestBody List<AddBinaryLandscapeLinkRequest> addBinaryLandscapeLinkRequests
    ) {
        log.debug("POST /api/landscape/add-binary-landscape-links. Body: {}", addBinaryLandscapeLinkRequests);
        // The whole list of link requests goes to the service in one call, with a fixed trailing
        // false, and the response holds only a message.
        landscapeService.addBinaryLandscapeLinks(
            addBinaryLandscapeLinkRequests,
            userSearchService.retrieveOrganizationId(),
            false
        );
        return ResponseDto.create().message("Links were successfully added");
    }

    @PostMapping(
        path = "/validate-parameter-mapping-rule",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto validateParameterMappingRule(
        @RequestBody ParameterMappingRule parameterMappingRule
    ) {
        log.debug("POST /api/landscape/validate-parameter-mapping-rule. Body: {}", parameterMappingRule);
        // The rule checks itself and returns its error text. StringUtils.isNotEmpty treats both
        // null and "" as valid, so only a non-empty string fails. For example, errors "x" on a
        // rule described "d" produce the message "Parameter mapping rule 'd' is not valid: x". A
        // valid rule is echoed back as data.
        String validationErrors = parameterMappingRule.validate();
        if (StringUtils.isNotEmpty(validationErrors)) {
            throw new ApplicationException(
                String.format("Parameter mapping rule '%s' is not valid: %s", parameterMappingRule.getDescription(), validationErrors)
            );
        }
        return ResponseDto.create().data(parameterMappingRule);
    }

    /**
     * A DELETE that still expects a JSON body, so clients must send the link description in the
     * request body, not in the path.
     */
    @DeleteMapping(
        path = "/delete-binary-landscape-link",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteBinaryLandscapeLink(
        @RequestBody DeleteBinaryLandscapeLinkRequest deleteBinaryLandscapeLinkRequest
    ) {
        log.debug("DELETE /api/landscape/delete-binary-landscape-link. Body: {}", deleteBinaryLandscapeLinkRequest);
        landscapeService.deleteBinaryLandscapeLink(
            deleteBinaryLandscapeLinkRequest,
            userSearchService.retrieveOrganizationId(),
            false
        );
        return ResponseDto.create().message("Link was successfully deleted");
    }

    @GetMapping(
        path = "/{id}/potential-successors",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getPotentialSuccessors(@PathVariable("id") String id) {
        log.debug("GET /api/landscape/{}/potential-successors", id);
        // Candidates are computed by the search service for the given landscape within the
        // caller's organization, and the list goes back as is.
        List<Landscape> potentialSuccessors = landscapeSearchService.getPotentialSuccessorsForLandscape(
            id, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(potentialSuccessors);
    }

    @GetMapping(
        path = "/{id}/potential-predecessors",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getPotentialPredecessors(@PathVariable("id") String id) {
        log.debug("GET /api/landscape/{}/potential-predecessors", id);
        // Mirror of getPotentialSuccessors, asking the search service for predecessor candidates.
        List<Landscape> potentialPredecessors = landscapeSearchService.getPotentialPredecessorsForLandscape(
            id, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(potentialPredecessors);
    }

    @GetMapping(
        path = "/can-modify-landscapes",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto canModifyLandscapes() {
        log.debug("GET /api/landscape/can-modify-landscapes");
        // Returns no data, only the same two-role check that getAllLandscapes and
        // getLandscapesOverview put in their editable flag.
        return ResponseDto.create().editable(AuthorizationUtils.isAuthorityGranted(
            "ROLE_IRTAdmin"
        ) || AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager"));
    }

    @GetMapping(
        path = "/users-who-can-be-added-to-landscape",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getUsersWhoCanBeAddedToLandscape() {
        log.debug("GET /api/landscape/users-who-can-be-added-to-landscape");
        String organizationId = userSearchService.retrieveOrganizationId();
        List<User> users = userSearchService.getAllWithStubbedPasswordAndRoles(organizationId);
        // The password replacement runs over the whole list before any user is mapped to
        // UserShortInfo below.
        User.replacePasswordByStub(users);
        // OAuth clients are offered as candidates next to users, and are classified by their
        // scopes further down.
        List<IrtOauthClient> irtOauthClients = irtOauthClientServiceFacade.getIrtOauthClients(organizationId);
        List<UserShortInfo> transportReviewers = new ArrayList<>();
        List<UserShortInfo> transportExecutors = new ArrayList<>();
        List<UserShortInfo> landscapeDevelopers = new ArrayList<>();
        List<UserShortInfo> usersForEmailNotification = new ArrayList<>();
        // A new mapper per request with STRICT matching copies only properties whose names match
        // exactly between source and UserShortInfo. The same instance maps both User and
        // AuthorizedUser objects.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);
        // A user can land in several lists at once, and reviewers and executors share the same
        // UserShortInfo instance, so mutating an entry in one of those lists changes it in the
        // other too.
        for (User user : users) {
            UserShortInfo userShortInfo = modelMapper.map(user, UserShortInfo.class);
            if (user.canBeTransportReviewerOrExecutor()) {
                transportReviewers.add(userShortInfo);
                transportExecutors.add(userShortInfo);
            }
            if (user.canBeLandscapeDeveloper()) {
                landscapeDevelopers.add(userShortInfo);
            }
            // String.matches must match the whole id, so ".+@.+" requires at least one character
            // before and after an @. For example, "userA@corp" is included, while "superUser" and
            // "admin" are not. getTechnicalId must be non-null, or equals throws here.
            if (!user.getTechnicalId().equals("superUser") && user.getTechnicalId().matches(".+@.+")) {
                usersForEmailNotification.add(userShortInfo);
            }
        }

        // OAuth clients are never added to usersForEmailNotification, and each one is converted to
        // an AuthorizedUser before mapping.
        for (IrtOauthClient irtOauthClient : irtOauthClients) {
            AuthorizedUser authorizedUser = IrtOauthClient.toAuthorizedUser(irtOauthClient);
            UserShortInfo userShortInfo = modelMapper.map(authorizedUser, UserShortInfo.class);
            // The scopes come back as one string, and each check below is a substring test on it,
            // not an exact token match.
            String scopes = irtOauthClient.getDeserializedAdditionalData().getScope();
            // Any one of the six scopes makes the client a landscape developer. For example, a
            // scope string "transport:approval read" puts the client in the developer and reviewer
            // lists but not the executor list.
            if (scopes.contains("ticket:create")
                || scopes.contains("ticket:resolve")
                || scopes.contains("ticket:run")
                || scopes.contains("transport:prepare")
                || scopes.contains("transport:approval")
                || scopes.contains("transport:execution")) {
                landscapeDevelopers.add(userShortInfo);
            }
            if (scopes.contains("transport:approval")) {
                transportReviewers.add(userShortInfo);
            }
            if (scopes.contains("transport:execution")) {
                transportExecutors.add(userShortInfo);
            }
        }

        // Positional arguments: reviewers, executors, developers, then email notification
        // recipients, which must match the constructor's parameter order.
        UsersWhoCanBeAddedToLandscapeResponse usersWhoCanBeAddedToLandscapeResponse = new UsersWhoCanBeAddedToLandscapeResponse(
            transportReviewers, transportExecutors, landscapeDevelopers, usersForEmailNotification
        );
        return ResponseDto.create().data(usersWhoCanBeAddedToLandscapeResponse);
    }

    @GetMapping(
        path = "/global-config",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getLandscapeGlobalConfig() {
        log.debug("GET /api/landscape/global-config");
        // Nothing is loaded per request here, since both values come from the injected
        // configuration properties.
        return ResponseDto.create()
            .customProperty("defaultTicketPrefix", ticketIdPrefix)
            .customProperty("defaultTransportPrefix", transportIdPrefix);
    }

    private void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        // Loaded once per call, so each tracked object needs only a map lookup, not a query.
        Map<String, String> sapUserNameToIrtUserName = userDao.getSapUserNameToIrtUserName(organizationId, false);

        for (TrackedObject trackedObject : trackedObjects) {
            // The map lookup uses the object's current changeBy. If the name is found it is
            // replaced in place, and unknown names stay as they were. For example, with the map
            // {"U1" -> "userA"}, an object with changeBy "U1" becomes "userA", while "U2" keeps
            // its value.
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            if (sapUserName != null) {
                trackedObject.setChangeBy(sapUserName);
            }
        }
    }
}
