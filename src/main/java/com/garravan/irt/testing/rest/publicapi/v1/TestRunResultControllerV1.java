/*
 * Exposes the public v1 REST endpoints for test run results under /api/v1/test-run-result, all
 * forwarded to the internal TestRunResultController. Search casts the ResponseDto data to a list
 * of TestRunResult and maps it with TestRunResultStructMapperV1. The inbound-correlation update,
 * guarded by its own test-run:update-inbound-correlation authority, wraps the returned String in a
 * V1 response object.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.TestRunResultController;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunInboundCorrelationUpdateRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunResultsInboundCorrelationUpdateResponseV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult.TestRunResultStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult.TestRunResultV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult.TestRunResultsSearchRequestV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Tag(
    name = "test-run-results"
)
@RequestMapping("/api/v1/test-run-result")
@RequiredArgsConstructor
public class TestRunResultControllerV1 {

    /**
     * Only collaborator here; both endpoints depend on the exact data types its ResponseDto
     * carries.
     */
    private final TestRunResultController testRunResultController;

    @Operation(summary = "Search test run results")
    @PreAuthorize("hasAuthority('test-run:read')")
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestRunResultV1> searchTestRunResults(@RequestBody TestRunResultsSearchRequestV1 testRunResultsSearchRequestV1) {
        // The V1 search request is handed over unchanged, and the result is cast to
        // List<TestRunResult> without element checks before mapping.
        ResponseDto responseDto = testRunResultController.searchTestRunResults(testRunResultsSearchRequestV1);
        List<TestRunResult> testRunResults = (List<TestRunResult>) responseDto.getData();
        return TestRunResultStructMapperV1.INSTANCE.testRunResultListToTestRunResultV1List(testRunResults);
    }

    @Operation(
        summary = "Test run results update inbound correlation",
        description = "Updates inbound correlations for a baseline test case run. " +
            "If 'startPollingAfterCorrelation' is true, starts message polling and returns 'pollingRequestId' in the response for tracking polling."
    )
    @PreAuthorize("hasAuthority('test-run:update-inbound-correlation')")
    @PutMapping(value = "/inbound-correlation", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TestRunResultsInboundCorrelationUpdateResponseV1 updateInboundTestRunResultsCorrelations(@RequestBody TestRunInboundCorrelationUpdateRequestV1 testRunInboundCorrelationUpdateRequestV1) {
        // The whole correlation request goes to the internal controller; the operation description
        // says polling only starts when startPollingAfterCorrelation is true.
        ResponseDto responseDto = testRunResultController.updateInboundTestRunResultsCorrelations(testRunInboundCorrelationUpdateRequestV1);
        // The data is cast to String and wrapped as is, so when the internal controller puts null
        // there, the response carries null; any non-String payload throws ClassCastException here.
        return new TestRunResultsInboundCorrelationUpdateResponseV1((String) responseDto.getData());
    }
}
