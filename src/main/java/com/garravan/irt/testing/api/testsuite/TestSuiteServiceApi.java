package com.garravan.irt.testing.api.testsuite;

import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesResult;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesRequestV1;

import java.util.List;

/**
 * Test suites (stored as testing templates) as other modules see them: create, change, run, clean
 * and delete suites, and link test cases to them.
 */
public interface TestSuiteServiceApi {

    void runTestingTemplatesBySystemUser(String organizationId);

    RunTestSuitesResult runTestingTemplates(RunTestingTemplatesRequestV1 runTestingTemplatesRequest, String organizationId, boolean disableAutomaticPolling);

    RunTestSuitesResult runTestingTemplates(RunTestSuitesRequest runTestSuitesRequest, String organizationId, boolean disableAutomaticPolling);

    void updateTestingTemplate(CreateOrUpdateTestSuiteRequest request, String organizationId);

    TestingTemplate createTestingTemplate(CreateOrUpdateTestSuiteRequest request, String organizationId, String creatorEmail);

    void cleanTestingTemplates(List<String> testingTemplateIds, String organizationId);

    void attachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId);

    void detachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId);

    void deleteTestingTemplates(List<String> testingTemplateIds, String organizationId);
}
