package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Creates the test runs of prepared test cases: one UNFINISHED test run per test case and test
 * object, carrying what the sending and comparison steps need (test system, platform, used test
 * configuration). The callers hand the returned ids to the message sending route, which sends the
 * recorded input messages to the test systems and compares the answers with the recorded output.
 */
@Slf4j
@Service
public class TestCaseRunner {

    private final TestRunMapper batchTestRunMapper;

    public TestCaseRunner(@Qualifier("batchTestRunMapper") TestRunMapper batchTestRunMapper) {
        this.batchTestRunMapper = batchTestRunMapper;
    }

    /**
     * Inserts the test runs of the context's test cases that have at least one test object and
     * returns their ids. Test runs are linked to the context's test suite run when there is one.
     * The scenario mapping is applied later, when the messages are sent.
     */
    public List<String> runTestCases(TestCaseRunningContext testCaseRunningContext, String userName, ScenarioMapping scenarioMapping) {
        log.debug("#runTestCases: {}, {}, scenario mapping given: {}", testCaseRunningContext, userName, scenarioMapping != null);
        List<String> testRunIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(testCaseRunningContext.getTestCaseIdsWhichShouldBeRun())) {
            return testRunIds;
        }
        Date runDate = new Date();
        for (String testCaseId : testCaseRunningContext.getTestCaseIdsWhichShouldBeRun()) {
            TestCase testCase = testCaseRunningContext.getTestCaseMap().get(testCaseId);
            List<String> testObjectIds = testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseId);
            if (testCase == null || CollectionUtils.isEmpty(testObjectIds)) {
                continue;
            }
            for (String testObjectId : testObjectIds) {
                IntegrationObject testObject = testCaseRunningContext.getIntegrationObjectMap().get(testObjectId);
                if (testObject == null) {
                    log.warn("Test object {} of test case {} was not prepared, no test run is created", testObjectId, testCase.getTitle());
                    continue;
                }
                TestRun testRun = buildTestRun(testCaseRunningContext, testCase, testObject, userName, runDate);
                batchTestRunMapper.insert(testRun);
                testRunIds.add(testRun.getId());
            }
        }
        log.debug("Created test runs: {}", testRunIds);
        return testRunIds;
    }

    private TestRun buildTestRun(
        TestCaseRunningContext testCaseRunningContext,
        TestCase testCase,
        IntegrationObject testObject,
        String userName,
        Date runDate
    ) {
        Agent testSystem = testCaseRunningContext.getAgentMap().get(testObject.getAgentId());
        TestRun testRun = new TestRun();
        testRun.setOrganizationId(testCaseRunningContext.getOrganizationId());
        testRun.setTestCaseId(testCase.getId());
        testRun.setTestObjectId(testObject.getId());
        testRun.setRunDate(runDate);
        testRun.setRunBy(userName);
        testRun.setStatus(TestRunStatus.UNFINISHED);
        testRun.setTestCaseType(testCase.getTestCaseType());
        testRun.setTestCaseTitle(testCase.getTitle());
        testRun.setAgentSystemId(testCase.getAgentSystemId());
        testRun.setAgentObjectTitle(testCase.getAgentObject() != null ? testCase.getAgentObject().getTitle() : null);
        testRun.setTestObjectTitle(testObject.getTitle());
        testRun.setTestSystemId(testSystem != null ? testSystem.getSystemId() : testObject.getAgentSystemId());
        testRun.setMessage(testCase.getMessage());
        testRun.setPartner(testCase.getPartner());
        testRun.setHasConfidentialData(testCase.isHasConfidentialData() || (testSystem != null && testSystem.isHasConfidentialData()));

        TestingTemplateRun testingTemplateRun = testCaseRunningContext.getLinkedTestingTemplateRun();
        if (testingTemplateRun != null) {
            testRun.setTestingTemplateRunId(testingTemplateRun.getId());
            testRun.setReportType(testingTemplateRun.getReportType());
        }
        TestingTemplate testingTemplate = testCaseRunningContext.getLinkedTestingTemplate();
        if (testingTemplate != null) {
            testRun.setTestingTemplateTitle(testingTemplate.getTitle());
        }

        TestRun.AdditionalData additionalData = testRun.getDeserializedAdditionalData();
        additionalData.setTestSystemAgentId(testObject.getAgentId());
        additionalData.setTestSystemPlatform(testSystem != null ? testSystem.getPlatform() : null);
        additionalData.setAgentObjectId(testCase.getAgentObjectId());
        additionalData.setTestObjectId(testObject.getId());
        additionalData.setTestCaseProcessingType(testCase.getProcessingType());
        additionalData.setUsedTestConfiguration(testObject.getTestConfiguration());
        testRun.serializeAdditionalData();
        return testRun;
    }
}
