/*
 * Serves the REST endpoints under /api/test-case. They cover reading and searching test cases,
 * creating them from recordings, archives, uploaded messages or testing results, managing them
 * (reassign, delete, clean, merge, trim, link, update, migrate, anonymize) and running them.
 * Nearly every handler first resolves the caller's organization id, user name or user info from
 * UserSearchService, passes it with the request to one domain service, and wraps the result in a
 * ResponseDto with data, a message and sometimes warnings or custom properties. Mutating endpoints
 * mostly restrict roles with @Secured, while getTestCaseById and the Groovy download check
 * authorities in code. The run endpoint hands the created test run ids to a Camel route for
 * execution. The Groovy test data download is authorized by a temporary token instead of the
 * session's organization.
 */
package com.garravan.irt.testing.rest;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testingtool.dto.GetTestCasesByFilterResponse;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.TestCaseFilterRequest;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.rest.dto.mapper.TestCaseDtoMapper;
import com.garravan.irt.testing.rest.dto.testcase.TestCaseDto;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCasesSearchRequestV1;
import com.garravan.irt.testing.testcase.CpiStepNamesRefreshService;
import com.garravan.irt.testing.testcase.FileAttributesCalculator;
import com.garravan.irt.testing.testcase.GroovyScriptGeneratorService;
import com.garravan.irt.testing.testcase.TestCaseManagementService;
import com.garravan.irt.testing.testcase.TestCaseMigrationService;
import com.garravan.irt.testing.testcase.anonymization.TestCaseAnonymizationService;
import com.garravan.irt.testing.testcase.creation.ManualTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.RecordingTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.TestingResultTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.dto.ExtractRelatedSourceDataAsTestCaseRequest;
import com.garravan.irt.testing.testcase.creation.dto.ExtractRelatedSourceDataAsTestCaseResult;
import com.garravan.irt.testing.testcase.creation.dto.UploadedMessageExtendedDto;
import com.garravan.irt.testing.testcase.dto.CloneAnonymizedTestCaseRequest;
import com.garravan.irt.testing.testcase.dto.MigrateTestCasesRequest;
import com.garravan.irt.testing.testcase.dto.MigrateTestCasesResponse;
import com.garravan.irt.testing.testcase.dto.UpdateLandscapeLinkForTestCasesRequest;
import com.garravan.irt.testing.testcase.run.TestCaseRunner;
import com.garravan.irt.testing.testcase.run.dto.TestCaseRunningResult;
import com.garravan.irt.testing.testcase.run.dto.TrimTestCasesRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;

import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

/**
 * Holds no per-request state: the final collaborators come in through the Lombok-generated
 * constructor, and the two non-final fields are filled by Spring value injection.
 */
@Slf4j
@RestController
@RequestMapping("/api/test-case")
@RequiredArgsConstructor
public class TestCaseController {

    /**
     * Strict mapper for the JSON text parts of the create-by-messages upload. An unknown property
     * fails the request, a null for a primitive field leaves that field at its default, and enums
     * are matched by name rather than by toString.
     */
    private static final JsonMapper REQUEST_PART_JSON_MAPPER = JsonMapper.builder()
        .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .disable(EnumFeature.READ_ENUMS_USING_TO_STRING)
        .build();

    private final MessageDao messageDao;
    private final UserSearchService userSearchService;
    private final TestCaseRunner testCaseRunner;
    private final TestCaseManagementService testCaseManagementService;
    private final RecordingTestCaseCreationService recordingTestCaseCreationService;
    private final ManualTestCaseCreationService manualTestCaseCreationService;
    private final TestingResultTestCaseCreationService testingResultTestCaseCreationService;
    private final GroovyScriptGeneratorService groovyScriptGeneratorService;
    private final TestCaseMigrationService testCaseMigrationService;
    private final TestCaseAnonymizationService testCaseAnonymizationService;
    private final AgentSearchService agentSearchService;
    private final CpiStepNamesRefreshService cpiStepNamesRefreshService;
    /**
     * Used only by runTests, which sends the ids of started test runs to a direct Camel endpoint.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Resolves and validates the token in the Groovy test data download, the only endpoint here
     * that does not take its organization from the logged-in user.
     */
    private final TemporaryTokenService temporaryTokenService;
    private final FileAttributesCalculator fileAttributesCalculator;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TestCaseSearchService testCaseSearchService;

    /**
     * Defaults to false when the property is not configured; the value is returned unchanged by
     * checkIfForcibleCalculationEnabledPerInstance.
     */
    @Value("${irt.testing.always-calculate-order-numbers-during-manual-upload-from-archive:false}")
    private boolean alwaysCalculateOrderNumbersDuringManualUploadFromArchive;

    /**
     * Classpath resource streamed by download; if it cannot be read, download writes the error
     * text as the body instead.
     */
    @Value("classpath:manual-test-case-creation/cpi/message-properties-template.json")
    private Resource messagePropertiesTemplate;

    /**
     * Loads the test case without its messages, scoped to the caller's organization, and adds two
     * flags for the client to use in deciding what to show and allow.
     */
    @GetMapping(value = "/{id}", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestCaseById(@PathVariable("id") String testCaseId) {
        log.debug("GET /api/test-case/{}", testCaseId);

        TestCase testCase = testCaseSearchService.getTestCaseWithoutMessages(testCaseId, userSearchService.retrieveOrganizationId(), false);

        // editable is true if the caller holds at least one of IRTAdmin, IRTOperator or
        // IRTManager; canViewConfidentialData is sent as the string "true" or "false", not as a
        // boolean.
        return ResponseDto.create()
            .data(testCase)
            .editable(AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager")
            )
            .customProperty("canViewConfidentialData", Boolean.toString(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")
            ));
    }

    /**
     * Converts the public search request into criteria bound to the caller's organization, so a
     * request cannot search another organization's test cases. An absent
     * needToCheckIfSomeCpiAgentExists parameter binds to false for this primitive boolean.
     */
    @PostMapping(value = "/search", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestCases(
        @RequestBody TestCasesSearchRequestV1 testCasesRequest,
        @RequestParam(name = "needToCheckIfSomeCpiAgentExists", required = false) boolean needToCheckIfSomeCpiAgentExists
    ) {
        log.debug("POST /api/test-case/search, Request Body: {}", testCasesRequest);

        String organizationId = userSearchService.retrieveOrganizationId();
        List<TestCase> testCases = testCaseSearchService.searchFullyInitializedTestCasesByCriteria(
            testCasesRequest.toTestCaseSearchCriteria(organizationId),
            false
        );
        ResponseDto responseDto = ResponseDto.create()
            .data(testCases);

        // This adds one more agent query, and it runs only when the client asks for it; the result
        // lands in the cpiAgentExists custom property.
        if (needToCheckIfSomeCpiAgentExists) {
            initCpiAgentExistsField(responseDto, organizationId);
        }

        return responseDto;
    }

    /**
     * Same flow as searchTestCases, but it returns the filter response object. The optional
     * operationMappingId narrows the result to test cases whose agent objects belong to the ICO
     * groups of that operation mapping.
     */
    @PostMapping(value = "/filter", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestCasesByFilter(
        @RequestBody TestCaseFilterRequest testCaseFilterRequest,
        @RequestParam(name = "needToCheckIfSomeCpiAgentExists", required = false) boolean needToCheckIfSomeCpiAgentExists,
        @RequestParam(name = "operationMappingId", required = false) String operationMappingId
    ) {
        log.debug("POST /api/test-case/filter?needToCheckIfSomeCpiAgentExists={}&operationMappingId={}. Request Body: {}",
            needToCheckIfSomeCpiAgentExists, operationMappingId, testCaseFilterRequest
        );

        String organizationId = userSearchService.retrieveOrganizationId();
        TestCaseFilter testCaseFilter = testCaseFilterRequest.toTestCaseFilter(organizationId);

        // For a mapping id, this looks up its ICO tracked-object parents, takes their group ids,
        // finds the integration objects in those groups, and puts those objects' ids on the filter
        // as agent object ids.
        if (StringUtils.isNotEmpty(operationMappingId)) {
            Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap = trackedObjectSearchService.getChildIdToParentsMap(
                Collections.singletonList(operationMappingId),
                Collections.singletonList(TrackedObjectType.ICO),
                true
            );
            // A mapping with no ICO parents is missing from the map, so getOrDefault yields an
            // empty list and never null.
            List<TrackedObjectShortInfo> icoTrackedObjects = operationMappingIdToIcoTrackedObjectsMap.getOrDefault(operationMappingId, Collections.emptyList());
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setTrackedObjectGroupIds(Utils.getValuesList(icoTrackedObjects, TrackedObjectShortInfo::getGroupId));

            List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
            // Sets the agent object ids from this lookup on the filter built from the request,
            // before the filter is run.
            testCaseFilter.setAgentObjectIds(Utils.getValuesList(integrationObjects, AbstractEntity::getId));
        }

        GetTestCasesByFilterResponse getTestCasesByFilterResponse = testCaseSearchService.getTestCasesByFilter(testCaseFilter);

        ResponseDto responseDto = ResponseDto.create()
            .data(getTestCasesByFilterResponse);

        if (needToCheckIfSomeCpiAgentExists) {
            initCpiAgentExistsField(responseDto, organizationId);
        }

        return responseDto;
    }

    /**
     * Uses the same filter conversion as getTestCasesByFilter but switches off initialization of
     * the full agent object and the trimmed data collections, so the linked-test-case list is
     * lighter to load.
     */
    @PostMapping(value = "/linked-test-cases", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectLinkedTestCases(@RequestBody TestCaseFilterRequest testCaseFilterRequest) {
        log.debug("GET /api/test-case/linked-test-cases. Request body: {}", testCaseFilterRequest);

        TestCaseFilter testCaseFilter = testCaseFilterRequest.toTestCaseFilter(userSearchService.retrieveOrganizationId());
        testCaseFilter.setInitFullAgentObject(false);
        testCaseFilter.setInitTrimmedDataCollections(false);
        return ResponseDto.create()
            .data(testCaseSearchService.getTestCasesByFilter(testCaseFilter));
    }

    /**
     * Returns every fully initialized test case of the caller's organization, mapped to
     * TestCaseDto. The other list endpoints here return entities or the filter response instead.
     */
    @Deprecated
    @GetMapping(value = "/all-test-cases", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectAllTestCases() {
        log.debug("GET /api/test-case/all-test-cases");

        List<TestCase> testCases = testCaseSearchService.selectFullyInitializedTestCases(userSearchService.retrieveOrganizationId());

        List<TestCaseDto> testCaseDtoList = TestCaseDtoMapper.INSTANCE.transformTestCaseListToTestCaseDtoList(testCases);
        return ResponseDto.create().data(testCaseDtoList);
    }

    /**
     * Creates test cases from recording requests with the current user's short info; a
     * LicenseException from the service passes through to the caller.
     */
    @PostMapping(value = "/create-from-recordings", consumes = "application/json", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createTestCasesFromRecordingRequests(@RequestBody List<CreateTestCaseFromRecordingRequestRequestV1> requests) throws LicenseException {
        log.debug("POST /api/test-case/create-from-recordings, Request Body: {}", requests);

        List<TestCase> createdTestCases = recordingTestCaseCreationService.createFromRecordingRequests(
            requests,
            userSearchService.retrieveCurrentUserShortInfo()
        );

        return ResponseDto.create()
            .data(createdTestCases)
            .message("Test Cases were successfully created");
    }

    /**
     * Returns the ids of the test cases created by the automatic reassignment. For example, three
     * ids give the message "Test Case was reassigned successfully. 3 new test cases were created".
     */
    @PostMapping(value = "/{testCaseId}/reassign-automatically", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto reassignAutomatically(@PathVariable("testCaseId") String testCaseId) throws LicenseException {
        log.debug("POST /api/test-case/{}/reassign-automatically", testCaseId);

        List<String> newCreatedTestCaseIds = testCaseManagementService.reassignTestCaseAutomatically(
            testCaseId,
            userSearchService.retrieveCurrentUserShortInfo()
        );

        return ResponseDto.create()
            .data(newCreatedTestCaseIds)
            .message("Test Case was reassigned successfully. %d new test cases were created".formatted(newCreatedTestCaseIds.size()));
    }

    /**
     * Moves the test case to the given agent integration object on behalf of the current user; the
     * response has only a message and no data.
     */
    @PostMapping(value = "/{testCaseId}/reassign-manually/{newAgentIntegrationObjectId}", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto reassignManually(
        @PathVariable("testCaseId") String testCaseId,
        @PathVariable("newAgentIntegrationObjectId") String newAgentIntegrationObjectId
    ) throws LicenseException {
        log.debug("POST /api/test-case/{}/reassign-manually/{}", testCaseId, newAgentIntegrationObjectId);

        testCaseManagementService.reassignTestCaseManually(
            testCaseId,
            newAgentIntegrationObjectId,
            userSearchService.retrieveCurrentUserShortInfo()
        );

        return ResponseDto.create()
            .message("Test Case was reassigned successfully");
    }

    /**
     * Restricted to IRTAdmin and IRTManager, a narrower set than the creation endpoints. The ids
     * come in the body of a DELETE request, and the deletion is scoped to the caller's
     * organization.
     */
    @DeleteMapping(value = "/delete", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("DELETE /api/test-case/delete");

        testCaseManagementService.deleteTestCases(testCaseIds, userSearchService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Selected test cases with all their messages, test running results and reports were successfully deleted");
    }

    /**
     * Also limited to IRTAdmin and IRTManager. By its response message it removes test running
     * results and reports, while the delete endpoint also removes the test cases and their
     * messages.
     */
    @DeleteMapping(value = "/clean", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cleanTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("DELETE /api/test-case/cleaner");

        testCaseManagementService.cleanTestCases(testCaseIds, userSearchService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("All test running results and reports were successfully deleted");
    }

    /**
     * Starts the requested test cases and then triggers sending of regression test messages for
     * the resulting test runs. The response carries the run ids as data and any preparation
     * warnings.
     */
    @RequestMapping(value = "/run", method = RequestMethod.POST, produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runTests(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody RunTestsRequestV1 runTestsRequest
    ) {
        log.debug("POST /api/test-case/run?disableAutomaticPolling={} Request body: {}", disableAutomaticPolling, runTestsRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        TestCaseRunningResult testCaseRunningResult = testCaseRunner.runTestCases(runTestsRequest, organizationId);
        // Camel headers for the route: the caller's organization, batchMode fixed to false, and
        // the polling switch parsed with Boolean.parseBoolean, so only a case-insensitive "true"
        // disables polling and any other text, such as "yes", leaves it enabled.
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", organizationId);
        headers.put("batchMode", false);
        headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));

        // The route is called only when at least one test run was created; otherwise the endpoint
        // just reports the preparation result.
        if (CollectionUtils.isNotEmpty(testCaseRunningResult.getTestRunIds())) {
            this.producerTemplate.sendBodyAndHeaders(
                "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
                testCaseRunningResult.getTestRunIds(), headers);
        }

        String message = null;
        // Warnings are joined with newlines after a fixed prefix. For example, the warnings ["A",
        // "B"] give "Test Cases were run successfully with warnings: \n A\nB", and the same list
        // is also returned in the warnings field.
        if (CollectionUtils.isNotEmpty(testCaseRunningResult.getTestCasePreparationWarnings())) {
            message = String.format("Test Cases were run successfully with warnings: \n %s", StringUtils.join(testCaseRunningResult.getTestCasePreparationWarnings(), "\n"));
        } else {
            message = "Test Cases were run successfully";
        }
        return ResponseDto.create()
            .message(message)
            .warnings(testCaseRunningResult.getTestCasePreparationWarnings())
            .data(testCaseRunningResult.getTestRunIds());
    }

    /**
     * Read-only flag for the client, taken from the instance's configuration property.
     */
    @GetMapping(value = "/should-calculate-order-numbers-forcibly", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkIfForcibleCalculationEnabledPerInstance() {
        log.debug("POST /api/test-case/should-calculate-order-numbers-forcibly");
        return ResponseDto.create().data(this.alwaysCalculateOrderNumbersDuringManualUploadFromArchive);
    }

    /**
     * Calculates order numbers one test case at a time, so one failure does not stop the others. A
     * null or empty id list is rejected before any work is done.
     */
    @PostMapping(value = "/calculate-order-numbers", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto calculateOrderNumbers(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/calculate-order-numbers, Request body: {}", testCaseIds);
        if (CollectionUtils.isEmpty(testCaseIds)) {
            throw new IllegalArgumentException("Test case ids are empty");
        }

        List<String> errors = new ArrayList<>();
        // Each id is processed in its own try block, and only the failure messages are collected;
        // test cases already updated stay updated even if a later id fails.
        for (String testCaseId : testCaseIds) {
            try {
                testCaseManagementService.calculateOrderNumbers(testCaseId, userSearchService.retrieveOrganizationId());
            } catch (Exception ex) {
                errors.add(getMessage(ex));
            }
        }
        // If any id failed, the whole call ends in an ApplicationException that counts both
        // outcomes. For example, 5 ids with 2 failures give "failed for 2 test cases. 3 were
        // updated successfully", followed by the two error messages.
        if (!errors.isEmpty()) {
            throw new ApplicationException(String.format(
                "Calculation of order number failed for %d test cases. %d were updated successfully. Errors:\n%s",
                errors.size(),
                testCaseIds.size() - errors.size(),
                StringUtils.join(errors, "\n")
            ));
        }
        return ResponseDto.create().message("Order numbers were calculated for chosen test cases");
    }

    /**
     * Passes the whole id list to the refresh service in one call, so there is no per-id error
     * collection here as in calculateOrderNumbers; a null or empty list is rejected first.
     */
    @PostMapping(value = "/refresh-step-names", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto refreshStepNames(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/refresh-step-names, Request body: {}", testCaseIds);
        if (CollectionUtils.isEmpty(testCaseIds)) {
            throw new IllegalArgumentException("Test case ids are empty");
        }
        cpiStepNamesRefreshService.refreshStepNamesForTestCases(testCaseIds, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Step names were successfully refreshed for chosen test cases");
    }

    /**
     * Follows the same per-id pattern as calculateOrderNumbers: each test case's file type and
     * encoding is calculated separately, failures are collected, and one ApplicationException
     * reports the failed and succeeded counts.
     */
    @PostMapping(value = "/calculate-filetype-and-encoding", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto calculateFileTypesAndEncoding(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/calculate-filetype-and-encoding, Request body: {}", testCaseIds);
        if (CollectionUtils.isEmpty(testCaseIds)) {
            throw new IllegalArgumentException("Test case ids are empty");
        }

        List<String> errors = new ArrayList<>();
        for (String testCaseId : testCaseIds) {
            try {
                fileAttributesCalculator.calculateFileTypeAndEncoding(testCaseId, true, userSearchService.retrieveOrganizationId());
            } catch (Exception ex) {
                errors.add(getMessage(ex));
            }
        }
        if (!errors.isEmpty()) {
            throw new ApplicationException(
                String.format(
                    "Calculation of file type and encoding failed for %d test cases. %d were updated successfully. Errors:\n%s",
                    errors.size(),
                    testCaseIds.size() - errors.size(),
                    StringUtils.join(errors, "\n")
                )
            );
        }
        return ResponseDto.create().message("File Type and encoding were calculated for chosen test cases");
    }

    /**
     * Streams a zip of Groovy script test data for the test case named in a temporary token. The
     * organization and test case id come from the token, not from the session, so the link can be
     * opened directly by a browser.
     */
    @GetMapping(value = "/groovy-scripts-test-data/{tokenId}", produces = "application/octet-stream")
    @ResponseStatus(HttpStatus.OK)
    public void generateGroovyScriptsTestData(@PathVariable("tokenId") String tokenId,
                                              HttpServletResponse httpServletResponse) throws Exception {
        // The token is fetched and checked against the expected token type before the cast; the
        // cast relies on the service returning this token class for
        // ORGANIZATION_ID_AND_OBJECT_ID_TOKEN.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(
            tokenId,
            TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN
        );

        // Must run before generation so that no archive is built for a missing test case or for
        // confidential data the caller may not view.
        checkIfUserHasPermissionsForTestCase(temporaryToken);

        byte[] archive = groovyScriptGeneratorService.generateGroovyScriptsTestData(temporaryToken.getObjectId());

        httpServletResponse.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"groovy-test-data.zip\"");
        // Try-with-resources closes the servlet output stream once the bytes are written, which
        // ends the download.
        try (OutputStream os = httpServletResponse.getOutputStream()) {
            os.write(archive);
        }
    }

    /**
     * Unlike the download, this uses the session's organization and takes the test case id from
     * the path; the actual upload is done by the generator service.
     */
    @PostMapping(value = "/groovy-scripts-test-data/{id}/upload-to-git", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto uploadGroovyScriptTestDataToGitRepository(@PathVariable("id") String testCaseId) throws Exception {
        log.debug("GET /api/test-case/groovy-scripts-test-data/{}/upload-to-git", testCaseId);

        groovyScriptGeneratorService.uploadGroovyScriptTestDataToGitRepository(testCaseId, userSearchService.retrieveOrganizationId());

        return ResponseDto.create().message("Test Data was uploaded to the Git repository");
    }

    /**
     * Merges the listed test cases within the caller's organization; IRTConfigurator is also
     * allowed here, unlike the creation endpoints.
     */
    @PostMapping(value = "/merge", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager",
        "ROLE_IRTConfigurator"})
    public ResponseDto mergeTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/merge Request body: {}", testCaseIds);

        testCaseManagementService.mergeTestCases(testCaseIds, userSearchService.retrieveOrganizationId());

        return ResponseDto.create().message("Test Cases are successfully merged");
    }

    /**
     * Passes the trim request unchanged with the caller's organization; the service decides which
     * test cases and data are trimmed.
     */
    @PostMapping(value = "/trim", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager",
        "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto trimTestCases(@RequestBody TrimTestCasesRequest request) {
        log.debug("POST /api/test-case/trim, Request body: {}", request);

        testCaseManagementService.trimTestCases(request, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Test cases were successfully trimmed.");
    }

    /**
     * Multipart creation: the "payloads" part is a zip archive whose stream goes to the creation
     * service, and the "request" part is bound by Spring's converters, not by
     * REQUEST_PART_JSON_MAPPER.
     */
    @PostMapping(produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTestCase(
        @RequestPart("payloads") MultipartFile zipArchive,
        @RequestPart("request") CreateTestcasesManuallyRequest request
    ) throws IOException {
        log.info("POST /api/test-case: {}", request);

        List<TestCase> createdTestCases = this.manualTestCaseCreationService.createManuallyByArchive(
            request,
            zipArchive.getInputStream(),
            userSearchService.retrieveCurrentUserShortInfo()
        );
        log.info("POST /api/test-case successfully finished");
        return ResponseDto.create().data(createdTestCases).message("Test case was created.");
    }

    /**
     * Creates test cases from an archive the server reads itself, so there is no file part and the
     * request comes as a plain JSON body.
     */
    @PostMapping(value = "/create-by-archive-from-server", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTestCaseByArchiveFromServer(@RequestBody CreateTestcasesManuallyRequest request) throws IOException, LicenseException {
        log.info("POST /api/test-case/create-by-archive-from-server: {}", request);

        List<TestCase> createdTestCases = this.manualTestCaseCreationService.createManuallyByArchiveFromServer(
            request,
            userSearchService.retrieveCurrentUserShortInfo()
        );
        log.info("POST /api/test-case/create-by-archive-from-server successfully finished");
        return ResponseDto.create().data(createdTestCases).message("Test case was created.");
    }

    /**
     * Creates test cases from separately uploaded message payloads and dynamic configuration
     * files. The message descriptions and the creation request arrive as JSON text parts.
     */
    @PostMapping(value = "/create-by-messages", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTestCase(
        @RequestPart("payload") List<MultipartFile> payloads,
        @RequestPart("dynamicConfiguration") List<MultipartFile> dynamicConfigurations,
        @RequestPart("messages") String messagesRequest,
        @RequestPart("request") String request
    ) throws IOException, LicenseException {
        log.info("POST /api/test-case/create-by-messages: Request body: request: {}, messagesRequest {}", request, messagesRequest);

        // Both text parts go through the strict mapper, so an unknown property in either part
        // fails the request with a Jackson exception before any test case is created.
        CreateTestcasesManuallyRequest requestBody = REQUEST_PART_JSON_MAPPER.readValue(request, CreateTestcasesManuallyRequest.class);
        List<UploadedMessageExtendedDto> messages = REQUEST_PART_JSON_MAPPER.readValue(
            messagesRequest,
            new TypeReference<List<UploadedMessageExtendedDto>>() {
            }
        );

        // The message list and the two file lists are passed side by side; any pairing between
        // message entries and uploaded files is done by the creation service.
        List<TestCase> createdTestCases = this.manualTestCaseCreationService.createManually(
            requestBody,
            messages,
            payloads,
            dynamicConfigurations,
            userSearchService.retrieveCurrentUserShortInfo()
        );
        log.info("POST /api/test-case/create-by-messages successfully finished");
        return ResponseDto.create().data(createdTestCases).message("Test case was created.");
    }

    /**
     * Sends the bundled message properties template as a JSON attachment. If reading fails, the
     * exception message is written as the body instead of the template.
     */
    @GetMapping(value = "/download-message-properties-template", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void download(HttpServletResponse httpServletResponse) throws IOException {
        log.debug("GET /api/test-case/download-message-properties-template");

        byte[] payload;
        try {
            // The resource stream is read fully into memory and closed before any header is set.
            try (InputStream inputStream = this.messagePropertiesTemplate.getInputStream()) {
                payload = IOUtils.toByteArray(inputStream);
            }
            // These headers are added only after a successful read, so an error response has no
            // attachment disposition and no text/plain content type.
            String contentDisposition = "attachment; filename=\"message-properties-template.json\"";
            String contentType = "text/plain;charset=UTF-8";
            httpServletResponse.addHeader("Content-Type", contentType);
            httpServletResponse.addHeader("Content-Disposition", contentDisposition);
        } catch (Exception ex) {
            log.error("Cannot download message properties template: ", ex);
            payload = getMessage(ex).getBytes(StandardCharsets.UTF_8);
        }
        // Both the template bytes and the UTF-8 error text are written here, so the error case
        // reaches the client as a normal response body.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    /**
     * Links one integration object to the test case within the caller's organization; a
     * LicenseException from the service propagates.
     */
    @PostMapping(value = "/{testCaseId}/link-integration-object/{testObjectId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto linkTestObjectToTestCase(@PathVariable("testCaseId") String testCaseId,
                                                @PathVariable("testObjectId") String testObjectId) throws LicenseException {
        log.debug("POST /api/test-case/{}/link-integration-object/{}: ", testCaseId, testObjectId);

        testCaseManagementService.linkTestObjectsToTestCase(testCaseId, testObjectId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Test Object was added to the Test Case");
    }

    /**
     * Removes the link created by linkTestObjectToTestCase for the same test case and object pair.
     */
    @DeleteMapping(value = "/{testCaseId}/link-integration-object/{testObjectId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto deleteLinkToTestObject(@PathVariable("testCaseId") String testCaseId,
                                              @PathVariable("testObjectId") String testObjectId) {
        log.debug("DELETE /api/test-case/{}/link-integration-object/{}: ", testCaseId, testObjectId);

        testCaseManagementService.deleteLinkToTestObject(testCaseId, testObjectId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Link to Test Object was successfully deleted");
    }

    /**
     * Returns the testing templates linked to the test case, scoped to the caller's organization.
     */
    @GetMapping(value = "/{id}/linked-testing-templates", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectLinkedTestingTemplates(@PathVariable("id") String id) {
        log.debug("GET /api/test-case/{}/linked-testing-templates: ", id);

        List<TestingTemplate> linkedTestingTemplates = testCaseSearchService.getLinkedTestingTemplates(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(linkedTestingTemplates);
    }

    /**
     * Returns the integration objects linked to the test case, the read side of the link and
     * unlink endpoints above.
     */
    @GetMapping(value = "/{id}/linked-integration-objects", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectLinkedTestObjects(@PathVariable("id") String id) {
        log.debug("GET /api/test-case/{}/linked-integration-objects: ", id);

        List<IntegrationObject> linkedTestObjects = testCaseSearchService.getLinkedTestObjects(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(linkedTestObjects);
    }

    /**
     * Each link in the body pairs a testing template with a test case, and the whole list is added
     * in one service call.
     */
    @PostMapping(value = "/add-to-templates", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager",
        "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addTestCasesToTemplates(@RequestBody List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks) {
        log.debug("POST /api/test-case/add-to-templates, Request body: {}", testingTemplateToTestCaseLinks);

        testCaseManagementService.addTestCasesToTestingTemplates(testingTemplateToTestCaseLinks, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Links between test suite and test cases were added.");
    }

    /**
     * Uses POST with a list of template-to-test-case links, the reverse of
     * addTestCasesToTemplates.
     */
    @PostMapping(value = "/delete-from-templates", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager",
        "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestCasesFromTemplates(@RequestBody List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks) {
        log.debug("POST /api/test-case/delete-from-templates, Request body: {}", testingTemplateToTestCaseLinks);

        testCaseManagementService.deleteTestCasesFromTestingTemplates(testingTemplateToTestCaseLinks, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Links between test suite and test cases were deleted.");
    }

    /**
     * Applies the public update request to a test case in the caller's organization; the response
     * carries only a message.
     */
    @PutMapping(value = "/update", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTestCase(@RequestBody TestCaseUpdateRequestV1 updateTestCaseRequest) {
        log.debug("PUT /api/test-case/update. RequestBody: {}", updateTestCaseRequest);

        testCaseManagementService.updateTestCase(updateTestCaseRequest, userSearchService.retrieveOrganizationId());
        log.debug("PUT /api/test-case/update successfully finished");

        return ResponseDto.create().message("Test Case was successfully updated");
    }

    /**
     * Updates the landscape links of the test cases named in the request within the caller's
     * organization.
     */
    @PutMapping(value = "/update-links-to-landscape", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateLandscapeLinkForTestCases(@RequestBody UpdateLandscapeLinkForTestCasesRequest updateLinksRequest) {
        log.debug("PUT /api/test-case/update-links-to-landscape. RequestBody: {}", updateLinksRequest);

        testCaseManagementService.updateLandscapeLinkForTestCases(updateLinksRequest, userSearchService.retrieveOrganizationId());
        log.debug("PUT /api/test-case/update-links-to-landscape successfully finished");

        return ResponseDto.create().message("Links to landscape were successfully updated");
    }

    /**
     * Returns a map from group id to message id for the test case's inbound messages whose type is
     * XML.
     */
    @GetMapping(value = "/{id}/xml-inbound-message-ids", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectLinkedXmlInboundMessageIdsWithIntegerGroupId(@PathVariable("id") String id) {
        log.debug("GET /api/test-case/{}/xml-inbound-message-ids.", id);
        Assert.notNull(id, "Test Case id should not be null");

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(userSearchService.retrieveOrganizationId());
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(id));
        messageSearchCriteria.setDirection(Direction.INBOUND);
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);

        // FileType.XML.equals(...) keeps only XML messages and also drops messages with a null
        // type without throwing. Each remaining message contributes its group id as key and its
        // entity id as value.
        Map<String, String> groupIdToMessageIdMap = Utils.buildMapFromList(
            ListUtils.select(messages, message -> FileType.XML.equals(message.getMessageType())),
            Message::getGroupId,
            AbstractEntity::getId
        );
        return ResponseDto.create().data(groupIdToMessageIdMap);
    }

    /**
     * Clones the test case with anonymized messages. The service returns the anonymization errors;
     * with skipFailedAnonymizations set, it is asked to skip failures instead of failing the
     * clone.
     */
    @PostMapping(value = "/{id}/clone-anonymized-test-case", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager",
        "ROLE_IRTConfigurator"})
    public ResponseDto cloneAnonymizedTestCase(
        @PathVariable("id") String id,
        @RequestBody CloneAnonymizedTestCaseRequest cloneAnonymizedTestCaseRequest
    ) throws LicenseException {
        log.debug("POST /api/test-case/{}/clone-anonymized-test-case. RequestBody: {}", id, cloneAnonymizedTestCaseRequest);

        List<String> errorMessages = testCaseAnonymizationService.cloneAnonymizedTestCase(
            id,
            cloneAnonymizedTestCaseRequest.getMessageMappingObjects(),
            cloneAnonymizedTestCaseRequest.isSkipFailedAnonymizations(),
            userSearchService.retrieveOrganizationId()
        );

        // The data field is a fixed confirmation text, and the collected errors go under the
        // separate errorMessages key, where an empty list means none were reported.
        ResponseDto responseDto = ResponseDto.create().data("Test Case was cloned.");
        responseDto.put("errorMessages", errorMessages);
        return responseDto;
    }

    /**
     * Migration receives the current user name and the organization, unlike the creation
     * endpoints, which pass the user's short info.
     */
    @PostMapping(value = "/migrate-test-cases", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto migrateTestCases(@RequestBody MigrateTestCasesRequest migrateTestCasesRequest) {
        log.debug("POST /api/test-case/migrate-test-cases. Request body: {}", migrateTestCasesRequest);

        MigrateTestCasesResponse migrateTestCasesResponse = testCaseMigrationService.migrateTestCases(
            migrateTestCasesRequest,
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(migrateTestCasesResponse).message("Test cases were successfully migrated");
    }

    /**
     * Returns the PI message interface keys built for the listed test cases within the caller's
     * organization.
     */
    @PostMapping(value = "/build-pi-message-interface-keys-for-test-cases", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto buildPiMessageInterfaceKeysForTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/test-case/build-pi-message-interface-keys-for-test-cases. Request body: {}", testCaseIds);

        List<String> piMessageInterfaceKeys = testCaseMigrationService.buildPiMessageInterfaceKeysForTestCases(
            testCaseIds,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(piMessageInterfaceKeys);
    }

    /**
     * Creates test cases from the source data related to a testing result and returns the id of
     * the test suite they belong to.
     */
    @PostMapping(value = "/extract-related-source-data-as-test-case", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseBody
    public ResponseDto extractRelatedSourceDataAsTestCase(@RequestBody ExtractRelatedSourceDataAsTestCaseRequest extractRelatedSourceDataAsTestCaseRequest) {
        log.debug("POST /api/test-case/extract-related-source-data-as-test-case. Request body: {}", extractRelatedSourceDataAsTestCaseRequest);
        ExtractRelatedSourceDataAsTestCaseResult result = testingResultTestCaseCreationService.extractRelatedSourceDataAsTestCase(
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName(),
            extractRelatedSourceDataAsTestCaseRequest
        );
        String message = null;
        // Only a count above 1 gets the plural text, so 3 gives "3 new Test Cases were created
        // successfully", while 1, and also 0, give the singular message.
        if (result.getCreatedTestCasesCount() > 1) {
            message = String.format("%d new Test Cases were created successfully", result.getCreatedTestCasesCount());
        } else {
            message = "New Test Case was created successfully";
        }
        // Skipped test cases turn into warnings: their messages are appended to the text after "
        // with warnings: \n " and are also returned in the warnings field.
        if (CollectionUtils.isNotEmpty(result.getSkippedTestCaseMessages())) {
            message = String.format("%s with warnings: \n %s", message, StringUtils.join(result.getSkippedTestCaseMessages(), "\n"));
        }
        return ResponseDto.create()
            .data(result.getTestSuiteId())
            .message(message)
            .warnings(result.getSkippedTestCaseMessages());
    }

    /**
     * Queries agents of the organization limited to the CPI platform and records in cpiAgentExists
     * whether at least one exists; a null or empty result gives false.
     */
    private void initCpiAgentExistsField(ResponseDto responseDto, String organizationId) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, false);
        boolean cpiAgentsExists = CollectionUtils.isNotEmpty(agents);
        responseDto.customProperty("cpiAgentExists", cpiAgentsExists);
    }

    /**
     * Checks access for a token-based request: the test case must exist in the token's
     * organization, and a test case marked as holding confidential data also needs the
     * IRTSensitivePayloadViewer authority.
     */
    private void checkIfUserHasPermissionsForTestCase(OrganizationIdAndObjectIdTemporaryToken temporaryToken) {
        String testCaseId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();

        // The lookup uses the organization from the token, so a token only reaches test cases of
        // the organization it was issued for.
        TestCase testCase = testCaseSearchService.getTestCaseWithoutMessages(testCaseId, organizationId, false);

        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }

        // Non-confidential test cases pass with any role; confidential ones are refused with an
        // ApplicationException unless the caller holds IRTSensitivePayloadViewer.
        if (testCase.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            throw new ApplicationException("This operation is allowed only for users having IRTSensitivePayloadViewer role");
        }
    }

}
