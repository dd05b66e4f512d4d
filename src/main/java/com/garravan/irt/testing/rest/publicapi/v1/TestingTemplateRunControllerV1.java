/*
 * Exposes the public V1 REST API for testing template runs on top of the internal
 * TestingTemplateRunController. The lookup and search handlers call the delegate, cast the
 * ResponseDto payload, and map domain runs to TestingTemplateRunV1 through a MapStruct singleton.
 * The report download does no mapping: it passes the path value and the servlet response to the
 * delegate and returns the bytes it produces as the body. All three handlers need the
 * test-suite-run:read authority, and the class holds no state other than the delegate.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.TestingTemplateRunController;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun.TestSuiteRunsSearchRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Mounted under /api/v1/testing-template-run; the constructor that injects the delegate comes from
 * Lombok.
 */
@RestController
@RequestMapping(value = "/api/v1/testing-template-run")
@RequiredArgsConstructor
@Tag(name = "testing-template-runs")
@Slf4j
public class TestingTemplateRunControllerV1 {

    /**
     * Internal controller that runs the queries and builds the report bytes.
     */
    private final TestingTemplateRunController testingTemplateRunController;

    /**
     * The path id is a testing template id, not a run id; the result is that template's last run.
     */
    @Operation(summary = "Get last test suite run by test suite id")
    @PreAuthorize("hasAuthority('test-suite-run:read')")
    @GetMapping(value = "/{id}/last-result", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TestingTemplateRunV1 getLastTestingTemplateRunByTestingTemplateId(@PathVariable("id") String testingTemplateId) {
        // Every call logs the requested template id at info level before delegating.
        log.info("#getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId): {}", testingTemplateId);

        ResponseDto responseDto = testingTemplateRunController.getLastTestingTemplateRunByTestingTemplateId(testingTemplateId);
        // The payload is expected to be a single TestingTemplateRun, not a list.
        TestingTemplateRun testingTemplateRun = (TestingTemplateRun) responseDto.getData();

        // Converts the domain run into the public V1 shape.
        return TestingTemplateRunStructMapperV1.INSTANCE.testingTemplateRunToTestingTemplateRunV1(testingTemplateRun);
    }

    @Operation(summary = "Search test suite runs")
    @PreAuthorize("hasAuthority('test-suite-run:read')")
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestingTemplateRunV1> searchTestingTemplateRuns(@RequestBody TestSuiteRunsSearchRequestV1 testSuiteRunsSearchRequestV1) {
        ResponseDto responseDto = testingTemplateRunController.searchTestingTemplateRuns(testSuiteRunsSearchRequestV1);
        // Relies on the delegate returning a List of TestingTemplateRun as its payload.
        List<TestingTemplateRun> testingTemplateRuns = (List<TestingTemplateRun>) responseDto.getData();

        // Maps each run to its V1 form, keeping the order the delegate returned.
        return TestingTemplateRunStructMapperV1.INSTANCE.testingTemplateRunListToTestingTemplateRunV1List(testingTemplateRuns);
    }

    /**
     * The response is served as application/octet-stream, so the returned byte array is written
     * raw rather than as JSON.
     */
    @Operation(summary = "Download test suite run report")
    @PreAuthorize("hasAuthority('test-suite-run:read')")
    @GetMapping(value = "/report/{testingTemplateRunId}/download", produces = "application/octet-stream")
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestingTemplateRunReport(
        @Parameter(description = "This token should be taken from /api/v1/testing-template-run/{testRunId}/generate-token " +
            "and it will be valid for only one request")
        @PathVariable("testingTemplateRunId") String testingTemplateRunId, HttpServletResponse httpServletResponse) throws IOException {

        // The delegate receives the servlet response as well as the path value; any IOException it
        // raises leaves this handler unchanged.
        return testingTemplateRunController.getTestingTemplateRunReport(testingTemplateRunId, httpServletResponse);
    }
}
