package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 request to run test suites; turned into the internal run request as it is.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RunTestingTemplatesRequestV1 {

    @Schema(description = "Ids of the test suites to run", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> testingTemplateIds;
    @Schema(description = "Test case ids to run per test suite id; a suite left out or given an empty list runs all its test cases")
    private Map<String, List<String>> testingTemplateIdToTestCaseIds;
    @Schema(description = "Systems to run each test suite on, per test suite id; otherwise the suite's default test systems are used")
    private Map<String, List<RunOnCriteria>> testingTemplateIdToRunOnCriteriaList;
    @Schema(description = "Activate the change list with the channel changes needed for testing")
    private boolean activateChangeList;
    @Schema(description = "Also change channels that hold a password")
    private boolean updateChannelsWithPassword;
    @Schema(description = "Ids of the integration objects whose channels with a password may be changed")
    private List<String> integrationObjectIdsWithPassword;
    @Schema(description = "Type of the test runs to create")
    private TestCaseType testRunType;

    public RunTestSuitesRequest toRunTestingTemplatesRequest() {
        RunTestSuitesRequest runTestSuitesRequest = new RunTestSuitesRequest();
        runTestSuitesRequest.setTestingTemplateIds(testingTemplateIds);
        runTestSuitesRequest.setTestingTemplateIdToTestCaseIds(testingTemplateIdToTestCaseIds);
        runTestSuitesRequest.setTestingTemplateIdToRunOnCriteriaList(testingTemplateIdToRunOnCriteriaList);
        runTestSuitesRequest.setActivateChangeList(activateChangeList);
        runTestSuitesRequest.setUpdateChannelsWithPassword(updateChannelsWithPassword);
        runTestSuitesRequest.setIntegrationObjectIdsWithPassword(integrationObjectIdsWithPassword);
        runTestSuitesRequest.setTestRunType(testRunType);
        return runTestSuitesRequest;
    }
}
