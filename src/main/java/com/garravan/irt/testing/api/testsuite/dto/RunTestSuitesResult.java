package com.garravan.irt.testing.api.testsuite.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of running test suites: the suite runs created, the suites run or skipped, the test cases
 * that could not be prepared, and the preparation errors and warnings.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RunTestSuitesResult implements Serializable {

    private List<String> createdTestingTemplateRunIds = new ArrayList<>();
    private List<String> successfullyRunningTemplateIds = new ArrayList<>();
    private List<String> notRunningTemplateIds = new ArrayList<>();
    private Map<String, List<String>> testingTemplateIdToNotPreparedTestCaseIdsMap = new HashMap<>();
    private List<String> errorMessages = new ArrayList<>();
    private List<String> testCasePreparationWarnings = new ArrayList<>();
    private boolean fatalErrorExists;
}
