package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.testingtool.dto.GetTestSuitesByFilterResponse;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads testing templates (test suites) with what belongs to them: their test cases, the
 * recording requests made for them and their runs.
 */
@Service
@RequiredArgsConstructor
public class TestingTemplateSearchService {

    private final TestingTemplateDao testingTemplateDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final TestCaseSearchService testCaseSearchService;

    public List<TestingTemplate> searchTestingTemplates(TestingTemplateSearchCriteria testingTemplateSearchCriteria) {
        return testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false);
    }

    /**
     * The testing template of the organization; throws when there is none. Its runs are read
     * separately, through TestingTemplateRunSearchService with the same run criteria.
     */
    public TestingTemplate getTestingTemplate(String testingTemplateId, TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria,
                                              String organizationId) {
        TestingTemplate testingTemplate = testingTemplateDao.getByIdAndOrganizationId(testingTemplateId, organizationId);
        if (testingTemplate == null) {
            throw new ApplicationDaoException(String.format("Can't find testing template with id %s", testingTemplateId));
        }
        return testingTemplate;
    }

    /**
     * The test cases of the testing template, fully initialized.
     */
    public List<TestCase> getTestCasesByTestingTemplateId(String testingTemplateId, String organizationId) {
        List<String> testCaseIds = testCaseDao.selectTestCaseIdsByTestingTemplateId(testingTemplateId, false);
        if (testCaseIds.isEmpty()) {
            return new ArrayList<>();
        }
        TestCaseSearchCriteria criteria = new TestCaseSearchCriteria(organizationId);
        criteria.setTestCaseIds(new ArrayList<>(testCaseIds));
        return testCaseSearchService.searchFullyInitializedTestCasesByCriteria(criteria, false);
    }

    /**
     * The recording requests made for the testing template.
     */
    public List<RecordingRequest> getRecordingRequestsByTestingTemplateId(String testingTemplateId, String organizationId) {
        RecordingRequestSearchCriteria criteria = new RecordingRequestSearchCriteria(organizationId);
        criteria.setTestingTemplateIds(new ArrayList<>(List.of(testingTemplateId)));
        return recordingRequestDao.searchByCriteria(criteria, false);
    }

    /**
     * One page of the test suites the filter selects, with their total count.
     */
    public GetTestSuitesByFilterResponse getTestSuitesByFilter(TestSuiteFilter testSuiteFilter) {
        testSuiteFilter.addDefaultSortsIfNecessary();
        testSuiteFilter.validateSortEntitiesColumnNames();
        testSuiteFilter.wrapParams();
        return new GetTestSuitesByFilterResponse(testingTemplateDao.getCountByFilter(testSuiteFilter),
            testingTemplateDao.selectByFilter(testSuiteFilter));
    }
}
