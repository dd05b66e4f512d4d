package com.garravan.irt.testing.testcase.run.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Rerun of the test case of a test run on the same test object the test run used.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RerunTestCaseRequest {

    private String testRunId;
}
