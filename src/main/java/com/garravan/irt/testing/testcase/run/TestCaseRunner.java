package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.testing.testcase.MappingConfigurationService;
import com.garravan.irt.testing.testcase.run.dto.RerunTestCaseRequest;
import com.garravan.irt.testing.testcase.run.dto.TestCaseRunningResult;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.testing.testcase.run.preparation.TestCaseRunningPreparationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates the test runs of prepared test cases: one UNFINISHED test run per test case and test
 * object, carrying what the sending and comparison steps need (test system, platform, used test
 * configuration). The callers hand the returned ids to the message sending route, which sends the
 * recorded input messages to the test systems and compares the answers with the recorded output.
 */
@Slf4j
@Service
public class TestCaseRunner {

    /**
     * Key of the test cases in the preparation maps when they are run directly, not as part of a
     * test suite.
     */
    private static final String NO_TESTING_TEMPLATE_ID = null;

    private final TestRunMapper batchTestRunMapper;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final TestCaseRunningPreparationService testCaseRunningPreparationService;
    private final MappingConfigurationService mappingConfigurationService;
    private final ScenarioMappingSearchService scenarioMappingSearchService;
    private final UserSearchService userSearchService;

    public TestCaseRunner(@Qualifier("batchTestRunMapper") TestRunMapper batchTestRunMapper,
                          TestRunDao testRunDao,
                          MessageRunDao messageRunDao,
                          TestCaseRunningPreparationService testCaseRunningPreparationService,
                          MappingConfigurationService mappingConfigurationService,
                          ScenarioMappingSearchService scenarioMappingSearchService,
                          UserSearchService userSearchService) {
        this.batchTestRunMapper = batchTestRunMapper;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.testCaseRunningPreparationService = testCaseRunningPreparationService;
        this.mappingConfigurationService = mappingConfigurationService;
        this.scenarioMappingSearchService = scenarioMappingSearchService;
        this.userSearchService = userSearchService;
    }

    /**
     * Prepares the requested test cases on their test objects (the ones resolved from the run-on
     * criteria of the request, else the linked ones) and creates their test runs. The caller hands
     * the returned test run ids to the message sending route. Preparation errors that did not stop
     * the run are returned as warnings.
     */
    @Transactional
    public TestCaseRunningResult runTestCases(RunTestsRequestV1 runTestsRequest, String organizationId) {
        log.debug("#runTestCases: {}, {}", runTestsRequest, organizationId);
        if (CollectionUtils.isEmpty(runTestsRequest.getTestCaseIds())) {
            throw new ApplicationException("Test case ids are empty");
        }
        List<String> testCaseIds = new ArrayList<>(new LinkedHashSet<>(runTestsRequest.getTestCaseIds()));
        // The preparation works on a batch session; it is bound before the first read, since a
        // transaction cannot switch its executor later.
        testRunDao.initBatchSession();

        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(runTestsRequest.getRunOnCriteriaList())) {
            MappingConfiguration mappingConfiguration = mappingConfigurationService.buildMappingConfiguration(
                testCaseIds,
                runTestsRequest.getRunOnCriteriaList(),
                organizationId,
                false
            );
            for (String testCaseId : testCaseIds) {
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(new PairOfStrings(NO_TESTING_TEMPLATE_ID, testCaseId), mappingConfiguration);
            }
        }
        TestCaseType testRunType = runTestsRequest.getTestRunType() != null ? runTestsRequest.getTestRunType() : TestCaseType.REGRESSION;
        return prepareAndRun(
            testCaseIds,
            runTestsRequest.isActivateChangeList(),
            runTestsRequest.isUpdateChannelsWithPassword(),
            runTestsRequest.getIntegrationObjectIdsWithPassword(),
            testRunType,
            testingTemplateIdAndTestCaseIdToMappingConfigurationMap,
            organizationId
        );
    }

    /**
     * Runs the test case of the given test run again on the test object that run used.
     */
    @Transactional
    public TestCaseRunningResult rerunTestCase(RerunTestCaseRequest rerunTestCaseRequest, String organizationId) {
        log.debug("#rerunTestCase: {}, {}", rerunTestCaseRequest, organizationId);
        testRunDao.initBatchSession();
        TestRun lastTestRun = testRunDao.getByIdAndOrganizationId(rerunTestCaseRequest.getTestRunId(), organizationId);
        if (lastTestRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", rerunTestCaseRequest.getTestRunId()));
        }
        MappingConfiguration mappingConfiguration = mappingConfigurationService.buildMappingConfigurationForRerunTestCase(lastTestRun);
        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
        testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(new PairOfStrings(NO_TESTING_TEMPLATE_ID, lastTestRun.getTestCaseId()), mappingConfiguration);
        return prepareAndRun(
            Collections.singletonList(lastTestRun.getTestCaseId()),
            false,
            false,
            new ArrayList<>(),
            lastTestRun.getTestCaseType() != null ? lastTestRun.getTestCaseType() : TestCaseType.REGRESSION,
            testingTemplateIdAndTestCaseIdToMappingConfigurationMap,
            organizationId
        );
    }

    private TestCaseRunningResult prepareAndRun(List<String> testCaseIds,
                                                boolean activateChangeList,
                                                boolean updateChannelsWithPassword,
                                                List<String> integrationObjectIdsWithPassword,
                                                TestCaseType testRunType,
                                                Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap,
                                                String organizationId) {
        Map<String, List<String>> testingTemplateIdToTestCaseIds = new HashMap<>();
        testingTemplateIdToTestCaseIds.put(NO_TESTING_TEMPLATE_ID, testCaseIds);

        // Exceptions are thrown on fatal errors, so the context returned here is usable.
        TestCaseRunningContext testCaseRunningContext = testCaseRunningPreparationService.prepareTestCasesForRunning(
            testingTemplateIdToTestCaseIds,
            activateChangeList,
            updateChannelsWithPassword,
            integrationObjectIdsWithPassword != null ? integrationObjectIdsWithPassword : new ArrayList<>(),
            false,
            organizationId,
            testRunType,
            testingTemplateIdAndTestCaseIdToMappingConfigurationMap
        );

        TestCaseRunningResult testCaseRunningResult = new TestCaseRunningResult();
        testCaseRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningContext.getErrorMessages());
        testCaseRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningContext.getWarningMessages());

        testCaseRunningContext.setTestCaseIdsWhichShouldBeRun(new ArrayList<>(testCaseRunningContext.getTestCaseMap().keySet()));
        ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, true);
        testCaseRunningResult.getTestRunIds().addAll(
            runTestCases(testCaseRunningContext, userSearchService.retrieveCurrentUserName(true), scenarioMapping)
        );
        return testCaseRunningResult;
    }

    /**
     * Inserts the test runs of the context's test cases that have at least one test object, each with a
     * message run (not sent yet) per inbound message, and returns their ids. Test runs are linked to
     * the context's test suite run when there is one.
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
                messageRunDao.insertForInboundMessagesOfTestRun(testRun.getId(), true);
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
