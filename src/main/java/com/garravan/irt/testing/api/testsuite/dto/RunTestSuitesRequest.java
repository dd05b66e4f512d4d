package com.garravan.irt.testing.api.testsuite.dto;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which test suites to run and how: the selected test cases per suite (none means all linked ones),
 * the systems to run each suite on, and how channels of the test systems may be changed.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RunTestSuitesRequest {

    private List<String> testingTemplateIds;
    private Map<String, List<String>> testingTemplateIdToTestCaseIds;
    private Map<String, List<RunOnCriteria>> testingTemplateIdToRunOnCriteriaList;
    private boolean activateChangeList;
    private boolean updateChannelsWithPassword;
    private List<String> integrationObjectIdsWithPassword;
    private TestCaseType testRunType;
}
