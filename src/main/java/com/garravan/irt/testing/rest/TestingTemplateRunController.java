/*
 * Exposes REST endpoints under /api/testing-template-run for reading, searching, reporting on,
 * deleting, exporting and resending test suite runs. Every handler first resolves the caller's
 * organization through UserSearchService and passes that ID to the services, so all lookups and
 * actions are scoped to one organization. Read endpoints may add runtime statistics to the runs
 * they return and may add a flag saying whether the testing license still allows export. Download
 * endpoints set a Content-Disposition header on the servlet response and return the raw bytes.
 * Resending is handed to a Camel route instead of a service call.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TestingTemplateRunSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun.TestSuiteRunsSearchRequestV1;
import com.garravan.irt.testing.testcase.run.statistics.RuntimeStatisticsService;
import com.garravan.irt.testing.testsuite.run.TestingTemplateRunService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Constructor injection comes from RequiredArgsConstructor, which builds a constructor over all
 * the final fields below.
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/testing-template-run")
@RequiredArgsConstructor
public class TestingTemplateRunController {

    private final TestingTemplateRunService testingTemplateRunService;

    private final TestingTemplateRunSearchService testingTemplateRunSearchService;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final UserSearchService userSearchService;

    private final LicenseService licenseService;

    /**
     * Supplies per-organization statistics keyed by String, which the read endpoints merge into
     * the test runs they return.
     */
    private final RuntimeStatisticsService runtimeStatisticsService;

    /**
     * Used only by resendMessages to push the unfinished test run IDs into a direct Camel
     * endpoint.
     */
    private final ProducerTemplate producerTemplate;

    @GetMapping(value = "/{id}/last-result", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastTestingTemplateRunByTestingTemplateId(
            @PathVariable("id") String testingTemplateId
    ) {
        // Returns the most recent run of a testing template, possibly null, with statistics
        // attached and a string flag telling the client whether export is allowed.
        log.debug("GET /api/testing-template-run/{}/last-result", testingTemplateId);
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean exportToPitIsAvailable = true;
        try {
            // A LicenseException here does not fail the request; it only turns the export flag
            // off, so the run data is still returned with an expired license.
            licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException licenseException) {
            exportToPitIsAvailable = false;
        }
        TestingTemplateRun testingTemplateRun = testingTemplateRunSearchService.getLastTestingTemplateRunByTestingTemplateId(testingTemplateId, organizationId, true, false);
        // Statistics are fetched only when there are test runs to enrich, which avoids the
        // statistics lookup for a missing run or an empty run list.
        if (testingTemplateRun != null && CollectionUtils.isNotEmpty(testingTemplateRun.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(testingTemplateRun.getTestRuns(), testRunStatistics);
        }
        // The flag is sent as the string "true" or "false" through a custom property instead of as
        // part of the run data.
        return ResponseDto.create().data(testingTemplateRun)
                .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable));
    }

    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestingSuiteRunByTestingSuiteId(@PathVariable("id") String testingSuiteRunId) {
        log.debug("GET /api/testing-template-run/{}", testingSuiteRunId);
        String organizationId = userSearchService.retrieveOrganizationId();
        TestingTemplateRun testSuiteRun = testingTemplateRunSearchService.getTestingSuiteRunByTestingSuiteRunId(testingSuiteRunId, organizationId);
        // Uses the same guard as the last-result endpoint: a null run is returned as null data
        // with no statistics lookup.
        if (testSuiteRun != null && CollectionUtils.isNotEmpty(testSuiteRun.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(testSuiteRun.getTestRuns(), testRunStatistics);
        }
        return ResponseDto.create().data(testSuiteRun);
    }

    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestingTemplateRuns(@RequestBody TestSuiteRunsSearchRequestV1 testingTemplateRunsRequest) {
        // Runs the same license check as the last-result endpoint, so search results carry the
        // same export flag.
        log.debug("GET /api/testing-template-run/search, Request body: {}", testingTemplateRunsRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean exportToPitIsAvailable = true;
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException licenseException) {
            exportToPitIsAvailable = false;
        }
        // The value is fixed at true, so the hasAtLeastOneProTestRun property is always the string
        // "true" in the response.
        boolean hasAtLeastOneProTestRun = true;
        // The request DTO turns itself into search criteria bound to the caller's organization, so
        // a client cannot search another organization's runs through the body.
        return ResponseDto.create().data(
                testingTemplateRunSearchService.getTestingTemplateRuns(testingTemplateRunsRequest.toTestingTemplateRunSearchCriteria(userSearchService.retrieveOrganizationId()), false)
        ).customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable))
                .customProperty("hasAtLeastOneProTestRun", Boolean.toString(hasAtLeastOneProTestRun));
    }

    @GetMapping(value = "/report/{testingTemplateRunId}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestingTemplateRunReport(
            @PathVariable("testingTemplateRunId") String testingTemplateRunId,
            HttpServletResponse httpServletResponse
    ) throws IOException {
        // Streams the stored report of one run as an attachment named after the run's entity
        // title.
        log.debug("GET /api/testing-template-run/report/{}/download", testingTemplateRunId);
        String organizationId = userSearchService.retrieveOrganizationId();
        TestingTemplateRun testingTemplateRun = testingTemplateRunSearchService.getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(testingTemplateRunId, organizationId);
        // The blob is fetched with the organization ID stored on the run rather than the caller's,
        // and its payload comes back decompressed, ready to send.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(testingTemplateRun.getExcelReportId(), testingTemplateRun.getOrganizationId());

        // Excel reports always get "xlsx"; any other report type takes its extension from the
        // blob's additional data. For example, an Excel run titled Nightly downloads as
        // Nightly.xlsx.
        String extension = testingTemplateRun.getReportType().equals(TestingReportType.EXCEL_REPORT) ? "xlsx" : payloadEntry.getDeserializedAdditionalData().getExtension();
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s.%s\"", testingTemplateRun.getEntityTitle(), extension);
        // The header must be set before the bytes are returned, because the body is written into
        // this same response.
        httpServletResponse.setHeader(headerKey, headerValue);
        return payloadEntry.getPayload();
    }

    @PostMapping(value = "/diff-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadDiffReport(
            @RequestBody List<String> testingTemplateRunIds,
            HttpServletResponse httpServletResponse
    ) throws IOException {
        // Builds one CSV diff report covering all the given run IDs and returns it as a download.
        log.debug("POST /api/testing-template-run/diff-report, request body: {}", testingTemplateRunIds);

        byte[] diffReport = testingTemplateRunService.buildDiffReport(testingTemplateRunIds, userSearchService.retrieveOrganizationId());

        // The pattern yields a timestamp of four-digit year, month and day, a hyphen, then 24-hour
        // hours, minutes and seconds, taken from the server clock in the JVM default time zone.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        // Each download gets a timestamped file name, so repeated downloads do not overwrite each
        // other on the client.
        String headerValue = String.format("attachment; filename=\"consolidated-diff-report-%s.csv\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return diffReport;
    }

    @PostMapping(value = "/processed-messages-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadProcessedMessagesReport(
            @RequestBody List<String> testingTemplateRunIds,
            HttpServletResponse httpServletResponse
    ) throws IOException {
        // Uses the same download flow as the diff report, but the service builds a
        // processed-messages CSV instead.
        log.debug("POST /api/testing-template-run/processed-messages-report, request body: {}", testingTemplateRunIds);

        byte[] processedMessagesReportReport = testingTemplateRunService.buildProcessedMessagesReport(testingTemplateRunIds, userSearchService.retrieveOrganizationId());

        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"consolidated-processed-messages-report-%s.csv\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return processedMessagesReportReport;
    }

    @PostMapping(value = "/report/check", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkBeforeBuildingReport(@RequestBody List<String> testingTemplateRunIds) {
        // Lets a client validate a set of run IDs through the service before asking for one of the
        // report downloads; whatever the service finds is returned as data.
        log.debug("GET /api/testing-template-run/report/check, request body: {}", testingTemplateRunIds);
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(
                testingTemplateRunService.checkBeforeBuildingReport(testingTemplateRunIds, organizationId)
        );
    }

    @DeleteMapping(value = "/delete", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteTestingTemplateRuns(@RequestBody List<String> testingTemplateRunIds) {
        log.debug("DELETE /api/testing-template-run/delete, Request body: {}", testingTemplateRunIds);
        // Deletes the whole list in one service call scoped to the caller's organization.
        testingTemplateRunService.delete(testingTemplateRunIds, userSearchService.retrieveOrganizationId(), true);
        return ResponseDto.create().message("Test Suite Runs were successfully deleted!");
    }

    @PostMapping(value = "/{id}/export-to-pit", consumes = {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto exportToPit(@PathVariable("id") String testingTemplateRunId) throws LicenseException {
        // Creates a test case in PIT from the run. A LicenseException is not caught here, unlike
        // in the read endpoints, so it reaches the caller.
        log.debug("/api/testing-template-run/{}/export-to-pit", testingTemplateRunId);
        String testCaseName = testingTemplateRunService.createTestCaseInPit(testingTemplateRunId, userSearchService.retrieveOrganizationId());
        // The service returns the name of the created test case, which is echoed in the
        // confirmation message.
        return ResponseDto.create().message(String.format("Test Case with name %s was created in PIT", testCaseName));
    }

    /**
     * Resends messages for the test runs in the given suites that have not finished, optionally
     * turning off automatic polling for that resend.
     */
    @PostMapping(value = "/resend-messages", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessages(
            @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
            @RequestBody Set<String> testSuiteRunIds
    ) {
        log.debug("POST /api/testing-template-run/resend-messages?disableAutomaticPolling={}, request body: {}", disableAutomaticPolling, testSuiteRunIds);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Only unfinished test run IDs are resent; finished runs in the same suites are skipped.
        List<String> testRunIds = testingTemplateRunSearchService.getUnfinishedTestRunIds(organizationId, testSuiteRunIds);
        String message;
        if (CollectionUtils.isNotEmpty(testRunIds)) {
            // These headers give the Camel route the organization scope and mark this as a
            // non-batch resend, since the route runs outside the HTTP request's user context.
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("batchMode", false);
            headers.put("resendingMessages", true);
            headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));
            // A direct endpoint runs the route in the calling thread, so the success message is
            // only reached after the route returns without throwing.
            producerTemplate.sendBodyAndHeaders(
                    "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
                    testRunIds,
                    headers);
            message = "Not sent messages were successfully sent";
        } else {
            // An empty result, for example when every requested suite has already finished, sends
            // nothing and still answers with HTTP 200.
            message = "Not sent messages weren't found";
        }
        return ResponseDto.create().message(message);
    }

}
