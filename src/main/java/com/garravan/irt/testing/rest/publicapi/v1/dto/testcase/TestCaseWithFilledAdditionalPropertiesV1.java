package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a test case with its counters, last run and linked test objects and
 * test suites (ids).
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TestCaseWithFilledAdditionalPropertiesV1 extends TestCaseV1 {

    private String agentObjectTitle;
    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private int testObjectsCount;
    private int testSuitesCount;
    private TestRunStatus lastTestRunStatus;
    private int lastTestRunDuration;
    private List<String> testObjectIds;
    private List<String> testSuiteIds;
}
