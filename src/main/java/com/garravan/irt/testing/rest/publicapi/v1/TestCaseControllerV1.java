/*
 * Exposes the public v1 REST endpoints for test cases under /api/v1/test-case, with each endpoint
 * gated by its own test-case authority through @PreAuthorize. Read, search, linked-case and run
 * calls go to the internal TestCaseController, take the payload out of the returned ResponseDto by
 * casting getData(), and convert it to V1 DTOs with TestCaseStructMapperV1 or IntegrationObjectV1.
 * Creation calls go to the recording or manual creation services and pass the current user's short
 * info. Delete, clean, link, unlink and update calls go to TestCaseManagementService, paired with
 * the caller's organization id from UserSearchService. The controller holds no state of its own
 * beyond these injected collaborators.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.testingtool.dto.GetTestCasesByFilterResponse;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.TestCaseFilterRequest;
import com.garravan.irt.testing.rest.TestCaseController;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.IntegrationObjectV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsResponseV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseWithFilledAdditionalPropertiesV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCasesSearchRequestV1;
import com.garravan.irt.testing.testcase.TestCaseManagementService;
import com.garravan.irt.testing.testcase.creation.ManualTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.RecordingTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@Tag(
    name = "test-cases"
)
@RequestMapping("/api/v1/test-case")
@RequiredArgsConstructor
public class TestCaseControllerV1 {

    /**
     * Builds test cases from recording requests; only createTestCasesFromRecordingRequests uses
     * it.
     */
    private final RecordingTestCaseCreationService recordingTestCaseCreationService;
    /**
     * Builds test cases from an archive, either uploaded or named by the request; used by both
     * archive endpoints.
     */
    private final ManualTestCaseCreationService manualTestCaseCreationService;
    /**
     * Supplies the caller's organization id or user short info, which every write endpoint passes
     * down with its arguments.
     */
    private final UserSearchService userSearchService;
    /**
     * Internal controller whose ResponseDto results are cast and remapped here; the casts only
     * hold if its getData() carries the types expected at each call site.
     */
    private final TestCaseController testCaseController;
    private final TestCaseManagementService testCaseManagementService;

    @Operation(summary = "Get test case by id")
    @PreAuthorize("hasAuthority('test-case:read')")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TestCaseV1 getTestCaseById(@PathVariable("id") String testCaseId) {
        // The data is cast to TestCase; if the internal controller returned any other type, this
        // line throws ClassCastException before mapping.
        ResponseDto responseDto = testCaseController.getTestCaseById(testCaseId);
        TestCase testCase = (TestCase) responseDto.getData();
        return TestCaseStructMapperV1.INSTANCE.testCaseToTestCaseV1(testCase);
    }

    @Operation(summary = "Search test cases")
    @PreAuthorize("hasAuthority('test-case:read')")
    @PostMapping(value = "/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestCaseWithFilledAdditionalPropertiesV1> searchTestCases(
        @RequestBody TestCasesSearchRequestV1 testCasesRequest) {
        // The V1 search request is passed through as is, together with a fixed false flag whose
        // effect is decided inside the internal controller.
        ResponseDto responseDto = testCaseController.searchTestCases(testCasesRequest, false);
        List<TestCase> testCases = (List<TestCase>) responseDto.getData();
        return TestCaseStructMapperV1.INSTANCE.testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(testCases);
    }

    @Operation(summary = "Select linked test cases")
    @PreAuthorize("hasAuthority('test-case:read')")
    @PostMapping(value = "/linked-test-cases", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestCaseWithFilledAdditionalPropertiesV1> selectLinkedTestCases(
        @RequestBody TestCaseFilterRequest testCaseFilterRequest) {
        ResponseDto responseDto = testCaseController.selectLinkedTestCases(testCaseFilterRequest);
        // Linked test cases come back wrapped in GetTestCasesByFilterResponse; only its test-case
        // list is mapped, so any other fields of that response are not returned to the client.
        GetTestCasesByFilterResponse getTestCasesByFilterResponse = (GetTestCasesByFilterResponse) responseDto.getData();
        List<TestCase> testCases = getTestCasesByFilterResponse.getTestCases();
        return TestCaseStructMapperV1.INSTANCE.testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(testCases);
    }

    @Operation(summary = "Create test cases from recording requests")
    @PreAuthorize("hasAuthority('test-case:create')")
    @PostMapping(value = "/create-from-recordings", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Test cases were created")
    })
    public List<TestCaseV1> createTestCasesFromRecordingRequests(
        @RequestBody List<CreateTestCaseFromRecordingRequestRequestV1> requests) throws LicenseException {
        // The whole request list is written to the debug log, so large bodies produce large log
        // entries at that level.
        log.debug("POST /api/v1/test-case/create-from-recordings. Request body: {}", requests);
        // A LicenseException from the service propagates out of this method, and no test cases are
        // mapped in that case.
        List<TestCase> testCases = recordingTestCaseCreationService.createFromRecordingRequests(
            requests,
            userSearchService.retrieveCurrentUserShortInfo()
        );
        // Each created test case is mapped one by one in service order; an empty result list gives
        // an empty JSON array.
        List<TestCaseV1> testCaseV1List = new ArrayList<>();
        for (TestCase testCase : testCases) {
            testCaseV1List.add(TestCaseStructMapperV1.INSTANCE.testCaseToTestCaseV1(testCase));
        }
        return testCaseV1List;
    }

    @Operation(summary = "Delete test cases")
    @PreAuthorize("hasAuthority('test-case:delete')")
    @DeleteMapping(value = "/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Selected test cases with all their messages, test running results and reports were deleted")
    })
    public void deleteTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("DELETE /api/v1/test-case/delete. Request body: {}", testCaseIds);
        // The ids and the caller's organization id both go to the management service, so the
        // deletion is made with the tenant scope of the current user.
        testCaseManagementService.deleteTestCases(testCaseIds, userSearchService.retrieveOrganizationId());
    }

    @Operation(summary = "Clean test cases")
    @PreAuthorize("hasAuthority('test-case:clean')")
    @DeleteMapping(value = "/clean", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "All test running results and reports were deleted")
    })
    public void cleanTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("DELETE /api/v1/test-case/clean. Request body: {}", testCaseIds);
        // Same shape as deletion but a separate authority, test-case:clean, guards it, and the
        // management service performs a different operation on the same ids.
        testCaseManagementService.cleanTestCases(testCaseIds, userSearchService.retrieveOrganizationId());
    }

    @Operation(summary = "Run test cases")
    @PreAuthorize("hasAuthority('test-case:run')")
    @RequestMapping(
        value = "/run",
        method = RequestMethod.POST,
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Test cases were run")
    })
    public RunTestsResponseV1 runTests(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "true") String disableAutomaticPolling,
        @RequestBody RunTestsRequestV1 runTestsRequest) {
        // The polling flag stays a String (defaulting to "true" when the parameter is absent) and
        // is passed unparsed; how its value is read is up to the internal controller.
        ResponseDto responseDto = testCaseController.runTests(disableAutomaticPolling, runTestsRequest);
        // The data is cast to a raw List with no element check, so the wrapped response holds
        // whatever element type the internal controller produced.
        return new RunTestsResponseV1((List) responseDto.getData());
    }

    @Operation(summary = "Create test cases from archive")
    @PreAuthorize("hasAuthority('test-case:create')")
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Test cases were created")
    })
    public List<TestCaseV1> createTestCase(
        @RequestPart("payloads") MultipartFile zipArchive,
        @RequestParam("request") CreateTestcasesManuallyRequest request) throws IOException, LicenseException {
        // The archive arrives as the multipart part "payloads", while the creation options are
        // bound from a request parameter named "request" rather than from the body.
        log.debug("POST /api/v1/test-case. Request body: {}", request);
        // getInputStream can throw IOException, which propagates like the service's
        // LicenseException; the stream is handed to the service, which reads it.
        List<TestCase> testCases = manualTestCaseCreationService.createManuallyByArchive(
            request,
            zipArchive.getInputStream(),
            userSearchService.retrieveCurrentUserShortInfo()
        );
        // Converts the created test cases in order; an empty result gives an empty list.
        List<TestCaseV1> testCaseV1List = new ArrayList<>();
        for (TestCase testCase : testCases) {
            testCaseV1List.add(TestCaseStructMapperV1.INSTANCE.testCaseToTestCaseV1(testCase));
        }
        return testCaseV1List;
    }

    @Operation(summary = "Create test cases from archive from server")
    @PreAuthorize("hasAuthority('test-case:create')")
    @PostMapping(value = "/create-by-archive-from-server", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Test cases were created")
    })
    public List<TestCaseV1> createTestCaseByArchiveFromServer(
        @RequestBody CreateTestcasesManuallyRequest request) throws IOException, LicenseException {
        log.debug("POST /api/v1/test-case/create-by-archive-from-server. Request body: {}", request);
        // No file is uploaded on this route: only the request and user info reach the service, so
        // the archive to read must be described by the request itself.
        List<TestCase> testCases = manualTestCaseCreationService.createManuallyByArchiveFromServer(
            request,
            userSearchService.retrieveCurrentUserShortInfo()
        );
        // Same one-by-one mapping as the other creation endpoints, preserving service order.
        List<TestCaseV1> testCaseV1List = new ArrayList<>();
        for (TestCase testCase : testCases) {
            testCaseV1List.add(TestCaseStructMapperV1.INSTANCE.testCaseToTestCaseV1(testCase));
        }
        return testCaseV1List;
    }

    @Operation(summary = "Link test object to test case")
    @PreAuthorize("hasAuthority('test-case:update')")
    @PostMapping(value = "/{testCaseId}/link-integration-object/{testObjectId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Test object was added to test case")
    })
    public void linkTestObjectToTestCase(
        @PathVariable("testCaseId") String testCaseId,
        @PathVariable("testObjectId") String testObjectId) throws LicenseException {
        log.debug("POST /api/v1/test-case/{}/link-integration-object/{}", testCaseId, testObjectId);
        // One test object id is linked per call, and the caller's organization id goes along with
        // both ids; LicenseException from the service propagates.
        testCaseManagementService.linkTestObjectsToTestCase(testCaseId, testObjectId, userSearchService.retrieveOrganizationId());
    }

    @Operation(summary = "Delete link to test object from test case")
    @DeleteMapping(value = "/{testCaseId}/link-integration-object/{testObjectId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAuthority('test-case:update')")
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Link to test object was deleted")
    })
    public void deleteLinkToTestObject(
        @PathVariable("testCaseId") String testCaseId,
        @PathVariable("testObjectId") String testObjectId) {
        // Unlinking needs the same test-case:update authority as linking, and unlike linking it
        // writes no debug log line.
        testCaseManagementService.deleteLinkToTestObject(testCaseId, testObjectId, userSearchService.retrieveOrganizationId());
    }

    @Operation(summary = "Select linked test objects")
    @PreAuthorize("hasAuthority('test-case:read')")
    @GetMapping(value = "/{id}/linked-integration-objects", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<IntegrationObjectV1> selectLinkedTestObjects(@PathVariable("id") String id) {
        // Linked integration objects come from the internal controller and are cast to a
        // List<IntegrationObject> without checking its elements.
        ResponseDto responseDto = testCaseController.selectLinkedTestObjects(id);
        List<IntegrationObject> integrationObjects = (List<IntegrationObject>) responseDto.getData();
        List<IntegrationObjectV1> integrationObjectV1List = new ArrayList<>();
        // Each object is converted with IntegrationObjectV1.fromIntegrationObject in list order;
        // no linked objects means an empty array.
        for (IntegrationObject integrationObject : integrationObjects) {
            integrationObjectV1List.add(IntegrationObjectV1.fromIntegrationObject(integrationObject));
        }
        return integrationObjectV1List;
    }

    @Operation(summary = "Update test case")
    @PreAuthorize("hasAuthority('test-case:update')")
    @PutMapping(value = "/update", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Test case was updated")
    })
    public void updateTestCase(
        @RequestBody TestCaseUpdateRequestV1 updateTestCaseRequest) {
        log.debug("PUT /api/v1/test-case/update. Request body: {}", updateTestCaseRequest);
        // The V1 update request goes directly to the management service with the organization id;
        // the endpoint returns no body, just status 200.
        testCaseManagementService.updateTestCase(updateTestCaseRequest, userSearchService.retrieveOrganizationId());
    }
}
