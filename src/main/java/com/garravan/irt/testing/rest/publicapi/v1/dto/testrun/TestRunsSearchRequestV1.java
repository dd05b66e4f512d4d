package com.garravan.irt.testing.rest.publicapi.v1.dto.testrun;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 test run search; runs are always limited to the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestRunsSearchRequestV1 {

    @Schema(description = "Ids of the test runs")
    private List<String> testRunIds;
    @Schema(description = "Ids of the test cases that were run")
    private List<String> testCaseIds;
    @Schema(description = "Ids of the testing template runs the test runs belong to")
    private List<String> testingTemplateRunIds;
}
