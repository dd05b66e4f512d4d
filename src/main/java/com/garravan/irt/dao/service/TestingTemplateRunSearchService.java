package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Reads the runs of testing templates (test suite runs) with their test runs and their template.
 */
@Service
@RequiredArgsConstructor
public class TestingTemplateRunSearchService {

    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TestRunDao testRunDao;

    public List<TestingTemplateRun> getTestingTemplateRuns(TestingTemplateRunSearchCriteria criteria, boolean batchMode) {
        return testingTemplateRunDao.searchByCriteria(criteria, batchMode);
    }

    /**
     * The latest run of the testing template, with its test runs when initTestRuns is set; null
     * when the template never ran.
     */
    public TestingTemplateRun getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId, String organizationId,
                                                                           boolean initTestRuns, boolean batchMode) {
        if (testingTemplateId == null) {
            return null;
        }
        TestingTemplateRun testingTemplateRun =
            testingTemplateRunDao.getLastByTestingTemplateIdAndOrganizationId(testingTemplateId, organizationId, batchMode);
        if (testingTemplateRun != null && initTestRuns) {
            testingTemplateRun.setTestRuns(getTestRuns(List.of(testingTemplateRun.getId()), organizationId, batchMode));
        }
        return testingTemplateRun;
    }

    /**
     * The test suite run with its test runs; null when there is no such run in the organization.
     */
    public TestingTemplateRun getTestingSuiteRunByTestingSuiteRunId(String testingSuiteRunId, String organizationId) {
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingSuiteRunId, organizationId, false);
        if (testingTemplateRun != null) {
            testingTemplateRun.setTestRuns(getTestRuns(List.of(testingTemplateRun.getId()), organizationId, false));
        }
        return testingTemplateRun;
    }

    /**
     * The run with its testing template; null when there is no such run in the organization.
     */
    public TestingTemplateRun getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(String testingTemplateRunId, String organizationId) {
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId, false);
        if (testingTemplateRun != null && testingTemplateRun.getTestingTemplateId() != null) {
            testingTemplateRun.setTestingTemplate(
                testingTemplateDao.getByIdAndOrganizationId(testingTemplateRun.getTestingTemplateId(), organizationId));
        }
        return testingTemplateRun;
    }

    /**
     * The ids of the test runs of these test suite runs that have not finished yet.
     */
    public List<String> getUnfinishedTestRunIds(String organizationId, Set<String> testSuiteRunIds) {
        if (CollectionUtils.isEmpty(testSuiteRunIds)) {
            return new ArrayList<>();
        }
        return getTestRuns(new ArrayList<>(testSuiteRunIds), organizationId, false).stream()
            .filter(testRun -> TestRunStatus.UNFINISHED.equals(testRun.getStatus()))
            .map(TestRun::getId)
            .toList();
    }

    private List<TestRun> getTestRuns(List<String> testingTemplateRunIds, String organizationId, boolean batchMode) {
        TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
        criteria.setTestingTemplateRunIds(new ArrayList<>(testingTemplateRunIds));
        return testRunDao.searchByCriteria(criteria, batchMode);
    }
}
