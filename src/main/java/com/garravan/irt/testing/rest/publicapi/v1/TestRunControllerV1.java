/*
 * Exposes the public v1 REST endpoints for test runs under /api/v1/test-run, each requiring the
 * test-run:read authority. Search and report download go to the internal TestRunController; search
 * results are cast out of the ResponseDto and mapped with TestRunStructMapperV1. The status
 * endpoint instead looks up the run directly through TestRunSearchService, scoped to the caller's
 * organization id from UserSearchService, and returns only its status.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.service.TestRunSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.TestRunController;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunsSearchRequestV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Tag(
    name = "test-runs"
)
@RequestMapping("/api/v1/test-run")
@RequiredArgsConstructor
public class TestRunControllerV1 {

    /**
     * Internal controller that does the search and report work; its ResponseDto data must be a
     * list of TestRun for searchTestRuns to cast it.
     */
    private final TestRunController testRunController;
    /**
     * Used only by getTestRunStatus for the organization-scoped lookup.
     */
    private final TestRunSearchService testRunSearchService;
    private final UserSearchService userSearchService;

    @Operation(summary = "Search test runs")
    @PreAuthorize("hasAuthority('test-run:read')")
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestRunV1> searchTestRuns(@RequestBody TestRunsSearchRequestV1 testRunsRequest) {
        // The V1 search request is passed through unchanged; the cast to List<TestRun> depends on
        // what the internal controller puts in data.
        ResponseDto responseDto = testRunController.searchTestRuns(testRunsRequest);
        List<TestRun> testRuns = (List<TestRun>) responseDto.getData();
        return TestRunStructMapperV1.INSTANCE.testRunListToTestRunV1List(testRuns);
    }


    @Operation(summary = "Download test run report by token")
    @PreAuthorize("hasAuthority('test-run:read')")
    @GetMapping(value = "/report/{testRunId}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestRunReport(
        @Parameter(description = "This token should be taken from /api/v1/test-run/report/{testRunId}/generate-token" +
            " and it will be valid for only one request")
        @PathVariable("testRunId") String testRunId,
        HttpServletResponse httpServletResponse) throws Exception {

        // The path value and the raw servlet response both go to the internal controller, which
        // returns the report bytes that are served as application/octet-stream; any exception it
        // throws propagates, since the method declares Exception.
        return testRunController.getTestRunReport(testRunId, httpServletResponse);
    }

    @Operation(summary = "Get test run status")
    @PreAuthorize("hasAuthority('test-run:read')")
    @GetMapping(value = "/{testRunId}/status", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TestRunStatus getTestRunStatus(@PathVariable("testRunId") String testRunId) {
        // The organization id is fetched first so the lookup only matches a run that belongs to
        // the caller's organization.
        String organizationId = userSearchService.retrieveOrganizationId();
        TestRun testRun = testRunSearchService.getByIdAndOrganizationId(testRunId, organizationId);
        // A null result covers both a missing id and a run owned by another organization, and both
        // produce the same "Cannot find test run" error, so the two cases are not told apart.
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }
        return testRun.getStatus();
    }
}
