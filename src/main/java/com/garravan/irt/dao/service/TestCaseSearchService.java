package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.testingtool.dto.GetTestCasesByFilterResponse;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Reads test cases with the data around them: the agent integration object each one was recorded
 * on, the counts of its inbound and outbound messages, the test objects it runs against and the
 * testing templates (test suites) it belongs to. Messages themselves are not loaded.
 */
@Service
@RequiredArgsConstructor
public class TestCaseSearchService {

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TestingTemplateDao testingTemplateDao;

    /**
     * The test case of the organization with everything but its messages; null when there is no
     * such test case.
     */
    public TestCase getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean batchMode) {
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, batchMode);
        if (testCase == null) {
            return null;
        }
        List<TestCase> testCases = new ArrayList<>();
        testCases.add(testCase);
        initialize(testCases, organizationId, true, true, batchMode);
        return testCase;
    }

    public List<TestCase> searchFullyInitializedTestCasesByCriteria(TestCaseSearchCriteria testCaseSearchCriteria, boolean batchMode) {
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        initialize(testCases, testCaseSearchCriteria.getOrganizationId(), true, true, batchMode);
        return testCases;
    }

    public List<TestCase> selectFullyInitializedTestCases(String organizationId) {
        return searchFullyInitializedTestCasesByCriteria(new TestCaseSearchCriteria(organizationId), false);
    }

    /**
     * The testing templates (test suites) the test case belongs to.
     */
    public List<TestingTemplate> getLinkedTestingTemplates(String testCaseId, String organizationId) {
        List<String> testingTemplateIds = testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIds(List.of(testCaseId), false)
            .stream()
            .map(TestingTemplateToTestCaseLink::getTestingTemplateId)
            .distinct()
            .toList();
        if (testingTemplateIds.isEmpty()) {
            return new ArrayList<>();
        }
        TestingTemplateSearchCriteria criteria = new TestingTemplateSearchCriteria(organizationId);
        criteria.setTestingTemplateIds(new ArrayList<>(testingTemplateIds));
        return testingTemplateDao.searchByCriteria(criteria, false);
    }

    /**
     * The test integration objects the test case runs against.
     */
    public List<IntegrationObject> getLinkedTestObjects(String testCaseId, String organizationId) {
        List<String> testObjectIds = testCaseDao
            .selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List.of(testCaseId), organizationId, false)
            .stream()
            .map(TestObjectToTestCaseLink::getTestIntegrationObjectId)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        return searchIntegrationObjects(testObjectIds, organizationId, false);
    }

    /**
     * One page of the test cases the filter selects with their total count. The filter's flags say
     * whether the full agent objects and the trimmed test object and test suite lists are filled.
     */
    public GetTestCasesByFilterResponse getTestCasesByFilter(TestCaseFilter testCaseFilter) {
        testCaseFilter.addDefaultSortsIfNecessary();
        testCaseFilter.validateSortEntitiesColumnNames();
        testCaseFilter.wrapParams();
        List<TestCase> testCases = testCaseDao.selectByFilter(testCaseFilter);
        int count = testCaseDao.getCountByFilter(testCaseFilter);
        initialize(testCases, testCaseFilter.getOrganizationId(), testCaseFilter.isInitFullAgentObject(),
            testCaseFilter.isInitTrimmedDataCollections(), false);
        return new GetTestCasesByFilterResponse(count, testCases);
    }

    private void initialize(List<TestCase> testCases, String organizationId, boolean initAgentObjects,
                            boolean initLinkedObjects, boolean batchMode) {
        if (CollectionUtils.isEmpty(testCases)) {
            return;
        }
        List<String> testCaseIds = testCases.stream().map(TestCase::getId).toList();
        if (initAgentObjects) {
            List<String> agentObjectIds = testCases.stream().map(TestCase::getAgentObjectId).filter(Objects::nonNull).distinct().toList();
            TestCase.fillAgentObjects(testCases, searchIntegrationObjects(agentObjectIds, organizationId, batchMode));
        }
        TestCase.fillInboundCount(testCases, messageDao.selectInboundCountByTestCaseIds(new ArrayList<>(testCaseIds), batchMode));
        TestCase.fillOutboundCount(testCases, messageDao.selectOutboundCountByTestCaseIds(new ArrayList<>(testCaseIds), batchMode));
        if (!initLinkedObjects) {
            return;
        }
        List<TestObjectToTestCaseLink> testObjectLinks = testCaseDao
            .selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(new ArrayList<>(testCaseIds), organizationId, batchMode);
        List<String> testObjectIds = testObjectLinks.stream()
            .map(TestObjectToTestCaseLink::getTestIntegrationObjectId).filter(Objects::nonNull).distinct().toList();
        List<IntegrationObject> testObjects = searchIntegrationObjects(testObjectIds, organizationId, batchMode);
        TestCase.fillTestObjects(testCases, testObjects, testObjectLinks);
        TestCase.fillTestObjectsTrimmedDataList(testCases, testObjects, testObjectLinks);

        List<TestingTemplateToTestCaseLink> testingTemplateLinks =
            testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIds(new ArrayList<>(testCaseIds), batchMode);
        List<String> testingTemplateIds = testingTemplateLinks.stream()
            .map(TestingTemplateToTestCaseLink::getTestingTemplateId).distinct().toList();
        List<TestingTemplate> testingTemplates = new ArrayList<>();
        if (!testingTemplateIds.isEmpty()) {
            TestingTemplateSearchCriteria criteria = new TestingTemplateSearchCriteria(organizationId);
            criteria.setTestingTemplateIds(new ArrayList<>(testingTemplateIds));
            testingTemplates = testingTemplateDao.searchByCriteria(criteria, batchMode);
        }
        TestCase.fillTestingTemplates(testCases, testingTemplates, testingTemplateLinks);
        TestCase.fillTestSuitesTrimmedDataList(testCases, testingTemplates, testingTemplateLinks);
    }

    private List<IntegrationObject> searchIntegrationObjects(List<String> ids, String organizationId, boolean batchMode) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setIntegrationObjectIds(new ArrayList<>(ids));
        return integrationObjectDao.searchByCriteria(criteria, batchMode);
    }
}
