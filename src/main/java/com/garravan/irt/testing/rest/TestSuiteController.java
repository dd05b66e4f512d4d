/*
 * Serves the REST endpoints under /api/testing-template for test suites (stored as testing
 * templates): reading one suite with its runs, searching and filtering, creating and updating,
 * running suites, rerunning test cases, cleaning and deleting, and downloading CSV reports built
 * from each suite's last run. Every handler gets the caller's organization id from
 * UserSearchService and passes it to the service it delegates to, so all lookups and changes carry
 * that organization. Rerun hands the produced test run ids to a Camel direct route. The two report
 * endpoints first turn suite ids into last-run ids through the DAO, then stream the bytes the run
 * service builds.
 */
package com.garravan.irt.testing.rest;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.service.TestingTemplateSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.TestSuiteFilterRequest;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesResult;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.TestSuitesSearchRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun.TestSuiteRunsSearchRequestV1;
import com.garravan.irt.testing.testcase.run.TestCaseRunner;
import com.garravan.irt.testing.testcase.run.dto.RerunTestCaseRequest;
import com.garravan.irt.testing.testcase.run.dto.TestCaseRunningResult;
import com.garravan.irt.testing.testsuite.TestSuiteService;
import com.garravan.irt.testing.testsuite.run.TestingTemplateRunService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.beans.factory.annotation.Autowired;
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping(value = "/api/testing-template")
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class TestSuiteController {

    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestCaseRunner testCaseRunner;
    private final UserSearchService userSearchService;
    private final TestingTemplateRunService testingTemplateRunService;
    private final TestingTemplateSearchService testingTemplateSearchService;
    private final TestSuiteService testSuiteService;
    private final ProducerTemplate producerTemplate;

    /**
     * Comes from a property and defaults to false when the property is absent; this class only
     * echoes it to the client in the recording-requests response.
     */
    @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}")
    private boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Mapped as POST because the body carries criteria for the runs to include with the suite. The
     * body is converted into run search criteria bound to the caller's organization, and the
     * search service receives the id, those criteria and the organization id.
     */
    @PostMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestingTemplateById(
        @PathVariable("id") String testingTemplateId,
        @RequestBody TestSuiteRunsSearchRequestV1 testingTemplateRunsRequest
    ) {
        log.debug("GET /api/testing-template/{}", testingTemplateId);
        String organizationId = userSearchService.retrieveOrganizationId();

        TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria = testingTemplateRunsRequest.toTestingTemplateRunSearchCriteria(organizationId);

        return ResponseDto.create()
            .data(testingTemplateSearchService.getTestingTemplate(testingTemplateId, testingTemplateRunSearchCriteria, organizationId));
    }

    /**
     * Besides the recording requests, the response carries the alphanumeric-order-number flag as a
     * custom property, so the client gets both in one call.
     */
    @GetMapping(value = "/{id}/recording-requests", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRecordingRequestsByTestingTemplateId(@PathVariable("id") String testingTemplateId) {
        log.debug("GET /api/testing-template/{}/recording-requests", testingTemplateId);
        return ResponseDto.create()
            .data(testingTemplateSearchService.getRecordingRequestsByTestingTemplateId(testingTemplateId, userSearchService.retrieveOrganizationId()))
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Returns the test cases of one suite, looked up by id and the caller's organization.
     */
    @GetMapping(value = "/{id}/test-cases", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestCasesByTestingTemplateId(@PathVariable("id") String testingTemplateId) {
        log.debug("GET /api/testing-template/{}/test-cases", testingTemplateId);
        return ResponseDto.create()
            .data(testingTemplateSearchService.getTestCasesByTestingTemplateId(testingTemplateId, userSearchService.retrieveOrganizationId()));
    }

    /**
     * The request DTO builds the search criteria itself and receives the organization id so the
     * criteria include it.
     */
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestingTemplates(@RequestBody TestSuitesSearchRequestV1 testingTemplatesRequest) {
        log.debug("POST /api/testing-template/search");

        return ResponseDto.create()
            .data(testingTemplateSearchService.searchTestingTemplates(testingTemplatesRequest.toTestingTemplateSearchCriteria(userSearchService.retrieveOrganizationId())));
    }

    /**
     * Same pattern as search, but the filter request builds a filter object and a different
     * search-service method handles it.
     */
    @PostMapping(value = "/filter", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestingSuitesByFilter(@RequestBody TestSuiteFilterRequest testSuiteFilterRequest) {
        return ResponseDto.create()
            .data(testingTemplateSearchService.getTestSuitesByFilter(testSuiteFilterRequest.toTestSuiteFilter(userSearchService.retrieveOrganizationId())));
    }

    /**
     * Uses the full current user, not just the organization id, because the service also takes the
     * user's technical id along with the organization. The created result becomes the response
     * data.
     */
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTestingTemplate(@RequestBody CreateOrUpdateTestSuiteRequest request) {
        log.debug("POST /api/testing-template");
        AuthorizedUser authorizedUser = userSearchService.retrieveCurrentUser();
        return ResponseDto.create()
            .message("New Test Suite was successfully created!")
            .data(testSuiteService.createTestingTemplate(request, authorizedUser.getOrganizationId(), authorizedUser.getTechnicalId()));
    }

    /**
     * Unlike create, this also admits the configurator role. The service returns nothing that is
     * used here, so the response holds only a message.
     */
    @PutMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto updateTestingTemplate(@RequestBody CreateOrUpdateTestSuiteRequest request) {
        log.debug("PUT /api/testing-template. Request: {}", request);
        testSuiteService.updateTestingTemplate(request, userSearchService.retrieveOrganizationId());
        log.debug("PUT /api/testing-template successfully done");
        return ResponseDto.create()
            .message("Test Suite was successfully updated!");
    }

    /**
     * disableAutomaticPolling arrives as a String and Boolean.parseBoolean turns it into a flag:
     * only "true" in any letter case gives true, so "yes", "1" or the default "false" all give
     * false.
     */
    @PostMapping(value = "/run", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runTestingTemplates(@RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
                                           @RequestBody RunTestingTemplatesRequestV1 runTestingTemplatesRequest) {
        log.debug("POST /api/testing-template/run?disableAutomaticPolling={}, Request body: {}", disableAutomaticPolling, runTestingTemplatesRequest);

        RunTestSuitesResult runTestSuitesResult = testSuiteService.runTestingTemplates(
            runTestingTemplatesRequest,
            userSearchService.retrieveOrganizationId(),
            Boolean.parseBoolean(disableAutomaticPolling)
        );

        String message;
        // isNotEmpty also treats a null warnings list as empty, so a result without warnings takes
        // the plain success message.
        if (CollectionUtils.isNotEmpty(runTestSuitesResult.getTestCasePreparationWarnings())) {
            // Warnings appear twice in the response: joined with newlines into the message text,
            // and as the separate warnings list for clients that read them one by one.
            message = String.format("Test Suites were run successfully with warnings: \n %s", StringUtils.join(runTestSuitesResult.getTestCasePreparationWarnings(), "\n"));
        } else {
            message = "Test Suites were run successfully.";
        }

        return ResponseDto.create()
            .message(message)
            .warnings(runTestSuitesResult.getTestCasePreparationWarnings())
            .data(runTestSuitesResult.getCreatedTestingTemplateRunIds());
    }

    /**
     * The runner prepares the rerun for the caller's organization. This handler then dispatches
     * the resulting test runs itself and builds a message whose wording depends on how many runs
     * came back.
     */
    @PostMapping(value = "/rerun-testcase", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto rerunTestCase(@RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
                                     @RequestBody RerunTestCaseRequest request) {
        log.debug("POST /api/testing-template/rerun-testcase?disableAutomaticPolling={}, Request body: {}", disableAutomaticPolling, request);

        String organizationId = userSearchService.retrieveOrganizationId();

        TestCaseRunningResult testCaseRunningResult = testCaseRunner.rerunTestCase(request, organizationId);

        // Only when the runner produced at least one test run id is anything sent; with none, the
        // call still returns a message and the runner's result.
        if (CollectionUtils.isNotEmpty(testCaseRunningResult.getTestRunIds())) {
            // The route reads these headers. batchMode is always false on this path, and the
            // parsed polling flag is passed the same way as in the suite run endpoint.
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("batchMode", false);
            headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));

            // A direct: endpoint runs the route in the calling thread, so any exception from it
            // propagates out of this handler before the response is built.
            producerTemplate.sendBodyAndHeaders(
                "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
                testCaseRunningResult.getTestRunIds(),
                headers
            );
        }

        String message;
        if (CollectionUtils.isNotEmpty(testCaseRunningResult.getTestCasePreparationWarnings())) {
            // Picks singular or plural from the run count. CollectionUtils.size returns 0 for
            // null, so zero or one id gives "Test case was run" and, for example, three ids give
            // "Test cases were run".
            message = String.format(
                "Test case%s run with warnings: \n %s",
                CollectionUtils.size(testCaseRunningResult.getTestRunIds()) > 1 ? "s were" : " was",
                StringUtils.join(testCaseRunningResult.getTestCasePreparationWarnings(), "\n")
            );
        } else {
            message = String.format("Test case%s run.", CollectionUtils.size(testCaseRunningResult.getTestRunIds()) > 1 ? "s were" : " was");
        }

        // The data is the whole runner result, not just its ids, so the client also receives any
        // other fields it holds.
        return ResponseDto.create()
            .message(message)
            .warnings(testCaseRunningResult.getTestCasePreparationWarnings())
            .data(testCaseRunningResult);
    }

    /**
     * Restricted to the admin and manager roles. The ids come in the body of a DELETE request, and
     * the service call is the one that differs from the delete endpoint below.
     */
    @DeleteMapping(value = "/clean", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto cleanTestingTemplates(@RequestBody List<String> testingTemplateIds) {
        log.debug("DELETE /api/testing-template/clean, Request body: {}", testingTemplateIds);
        testSuiteService.cleanTestingTemplates(testingTemplateIds, userSearchService.retrieveOrganizationId());
        log.debug("DELETE /api/testing-template/clean successfully done");
        return ResponseDto.create().message("Test Suites were successfully cleaned!");
    }

    /**
     * Same shape and roles as clean, but it calls the service's delete method on the listed
     * suites.
     */
    @DeleteMapping(value = "/delete", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteTestingTemplates(@RequestBody List<String> testingTemplateIds) {
        log.debug("DELETE /api/testing-template/delete, Request body: {}", testingTemplateIds);
        testSuiteService.deleteTestingTemplates(testingTemplateIds, userSearchService.retrieveOrganizationId());
        log.debug("DELETE /api/testing-template/delete successfully done");
        return ResponseDto.create().message("Test Suites were successfully deleted!");
    }

    /**
     * The returned byte array is written as the octet-stream body, and the filename comes from the
     * Content-Disposition header set below.
     */
    @PostMapping(value = "/last-result/diff-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadDiffReport(
        @RequestBody List<String> testingTemplateIds,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("POST /api/testing-template/last-result/diff-report, request body: {}", testingTemplateIds);

        // The DAO returns pairs, and the right element of each pair is taken as a run id.
        // Collecting them into a Set drops duplicate ids before they are copied into a list for
        // the service.
        Set<String> testingTemplateRunIds = Utils.getValuesSet(
            testingTemplateRunDao.selectLastRunResultIdsByTestingTemplateIds(testingTemplateIds, false),
            MutablePair::getRight
        );

        // The Set has no defined order, so the run ids reach the service in arbitrary order.
        byte[] diffReport = testingTemplateRunService.buildDiffReport(new ArrayList<>(testingTemplateRunIds), userSearchService.retrieveOrganizationId());

        // FastDateFormat instances are thread-safe and cached by pattern. Without a zone argument
        // the timestamp uses the server's default time zone.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");

        // Set the Content-Disposition header for the response
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"consolidated-diff-report-%s.csv\"", dateFormat.format(new Date()));
        // The header is set on the servlet response before the method returns, because Spring
        // writes the body afterwards and headers cannot follow a committed body.
        httpServletResponse.setHeader(headerKey, headerValue);
        return diffReport;
    }

    @PostMapping(value = "/last-result/processed-messages-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadProcessedMessagesReport(
        @RequestBody List<String> testingTemplateIds,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("POST /api/testing-template/last-result/processed-messages-report, request body: {}", testingTemplateIds);

        // Resolves last-run ids exactly as the diff report does: right element of each DAO pair,
        // deduplicated through a Set.
        Set<String> testingTemplateRunIds = Utils.getValuesSet(
            testingTemplateRunDao.selectLastRunResultIdsByTestingTemplateIds(testingTemplateIds, false),
            MutablePair::getRight
        );

        // Only the service method differs from the diff report; it builds the processed-messages
        // CSV for the same kind of run id list and the caller's organization.
        byte[] processedMessagesReportReport = testingTemplateRunService.buildProcessedMessagesReport(new ArrayList<>(testingTemplateRunIds), userSearchService.retrieveOrganizationId());

        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");

        // Set the Content-Disposition header for the response
        String headerKey = "Content-Disposition";
        // Same timestamp pattern as the diff report, with a different filename prefix so downloads
        // of the two reports stay distinct.
        String headerValue = String.format("attachment; filename=\"consolidated-processed-messages-report-%s.csv\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return processedMessagesReportReport;
    }
}
