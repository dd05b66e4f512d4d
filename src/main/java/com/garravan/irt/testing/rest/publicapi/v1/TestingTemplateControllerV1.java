/*
 * Exposes the public V1 REST API for testing templates by handing each request to the internal
 * TestSuiteController and reshaping its result. Every handler follows the same path: Spring
 * Security checks the authority named in its PreAuthorize rule, the handler calls the delegate,
 * casts the ResponseDto payload to the type it expects, and then wraps or maps it into V1 DTOs.
 * The class keeps no state beyond the injected delegate, so the handlers do not depend on each
 * other and can be called in any order.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.TestSuiteController;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseWithFilledAdditionalPropertiesV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesResponseV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.TestSuitesSearchRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.TestingTemplateStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.TestingTemplateV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Mounted under /api/v1/testing-template; Lombok's RequiredArgsConstructor generates the
 * constructor that injects the final delegate field.
 */
@RestController
@RequestMapping(value = "/api/v1/testing-template")
@RequiredArgsConstructor
@Tag(name = "testing-templates")
@Slf4j
public class TestingTemplateControllerV1 {

    /**
     * Internal controller that does the actual work; this V1 layer only adapts its inputs and
     * outputs.
     */
    private final TestSuiteController testSuiteController;

    /**
     * Only callers holding the test-suite:run authority reach the body. When the query parameter
     * is absent, disableAutomaticPolling defaults to the string "true", and it is passed on
     * unparsed.
     */
    @Operation(summary = "Run test suites")
    @PreAuthorize("hasAuthority('test-suite:run')")
    @PostMapping(value = "/run", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Test suites were run"),
    })
    public RunTestingTemplatesResponseV1 runTestingTemplates(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "true") String disableAutomaticPolling,
        @RequestBody RunTestingTemplatesRequestV1 runTestingTemplatesRequest) {
        // The request body is handed to the delegate as-is, so this endpoint accepts exactly what
        // the delegate accepts.
        ResponseDto responseDto = testSuiteController.runTestingTemplates(disableAutomaticPolling, runTestingTemplatesRequest);
        // This relies on the delegate putting a List of run id strings into the payload; because
        // of erasure, the cast checks only that the payload is a List.
        List<String> testingTemplateRunIds = (List<String>) responseDto.getData();
        // The ids are wrapped unchanged and in the same order, e.g. two started runs give a
        // response holding those two ids.
        return new RunTestingTemplatesResponseV1(testingTemplateRunIds);
    }

    /**
     * POST is used so that the search criteria travel in the JSON body; the endpoint needs the
     * test-suite:read authority.
     */
    @Operation(summary = "Search test suites")
    @PreAuthorize("hasAuthority('test-suite:read')")
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestingTemplateV1> searchTestingTemplates(@RequestBody TestSuitesSearchRequestV1 testingTemplatesRequest) {
        ResponseDto responseDto = testSuiteController.searchTestingTemplates(testingTemplatesRequest);
        // The payload is expected to be a List of domain TestingTemplate objects.
        List<TestingTemplate> testingTemplates = (List<TestingTemplate>) responseDto.getData();

        // The shared MapStruct singleton converts each template into a TestingTemplateV1, keeping
        // the list order.
        return TestingTemplateStructMapperV1.INSTANCE.testingTemplateListToTestingTemplateV1List(testingTemplates);
    }

    /**
     * The path id names a testing template, and its test cases are returned; read authority is
     * required.
     */
    @Operation(summary = "Get test cases by testSuiteId")
    @PreAuthorize("hasAuthority('test-suite:read')")
    @GetMapping(value = "/{id}/test-cases", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TestCaseWithFilledAdditionalPropertiesV1> getTestCasesByTestingTemplateId(
        @PathVariable("id") String testingTemplateId) {
        ResponseDto responseDto = testSuiteController.getTestCasesByTestingTemplateId(testingTemplateId);
        List<TestCase> testCases = (List<TestCase>) responseDto.getData();

        // Each TestCase becomes a DTO whose additional properties are filled in by the mapper.
        return TestCaseStructMapperV1.INSTANCE.testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(testCases);
    }
}
