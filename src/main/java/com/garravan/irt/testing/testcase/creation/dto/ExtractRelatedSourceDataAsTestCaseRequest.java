package com.garravan.irt.testing.testcase.creation.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Creates test cases from the results of test runs: all results of the runs, or only the given
 * message groups when exactly one run is given. The new test cases are put into the test suite
 * with the given id, or into a suite with the given title (created when absent).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ExtractRelatedSourceDataAsTestCaseRequest {

    private List<String> testRunIds;
    private List<String> messageGroupIds;
    private String testSuiteId;
    private String testSuiteTitle;
    private boolean skipAlreadyComparedResults;
}
