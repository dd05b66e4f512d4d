package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to test case data through TestCaseMapper.
 */
@Component
@DaoComponent
public class TestCaseDao extends AbstractDao<TestCaseMapper> {

    public TestCaseDao(TestCaseMapper mapper,
            @Qualifier("batchTestCaseMapper") TestCaseMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TestCase> searchByCriteria(TestCaseSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testingTemplateIds, getMapperWithCurrentContext(batchMode)::selectTestingTemplateToTestCaseLinksByTestingTemplateIds);
    }

    public int addLinkToTestingTemplate(String testCaseId, String testingTemplateId) {
        return getMapperWithCurrentContext().addLinkToTestingTemplate(testCaseId, testingTemplateId);
    }

    public int deleteLinkToTestingTemplate(String testCaseId, String testingTemplateId) {
        return getMapperWithCurrentContext().deleteLinkToTestingTemplate(testCaseId, testingTemplateId);
    }

    public int deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testingTemplateIds, getMapperWithCurrentContext(batchMode)::deleteTestingTemplateToTestCaseLinksByTestingTemplateIds);
    }

    public List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId) {
        return getMapperWithCurrentContext().selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(testCaseIds, organizationId);
    }

    public List<TestCase> searchByCriteria(TestCaseSearchCriteria criteria) {
        return getMapperWithCurrentContext().searchByCriteria(criteria);
    }

    public int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(String testObjectId, List<String> testCaseIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(testObjectId, testCaseIds);
    }

    public int insert(TestCase testCase) {
        return getMapperWithCurrentContext().insert(testCase);
    }

    public int update(TestCase testCase) {
        return getMapperWithCurrentContext().update(testCase);
    }

    public List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTestCaseIdsByTestingTemplateId(testingTemplateId);
    }

    public TestCase getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public TestCase getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public TestCase getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public int addLinkToTestObject(String testCaseId, String testObjectId) {
        return getMapperWithCurrentContext().addLinkToTestObject(testCaseId, testObjectId);
    }

    public List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds,
            String organizationId, boolean batchMode) {
        TestCaseMapper currentMapper = getMapperWithCurrentContext(batchMode);
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testCaseIds,
            ids -> currentMapper.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(ids, organizationId));
    }

    public List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testCaseIds, getMapperWithCurrentContext(batchMode)::selectTestingTemplateToTestCaseLinksByTestCaseIds);
    }

    /**
     * One page of the test cases the filter selects, in its sort order.
     */
    public List<TestCase> selectByFilter(TestCaseFilter filter) {
        return getMapperWithCurrentContext().selectByFilter(filter);
    }

    /**
     * The count of all test cases the filter selects, regardless of paging.
     */
    public int getCountByFilter(TestCaseFilter filter) {
        return getMapperWithCurrentContext().getCountByFilter(filter);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    /**
     * Removes every link of the given test cases to their test objects.
     */
    public int deleteTestObjectLinksByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testCaseIds, getMapperWithCurrentContext(batchMode)::deleteTestObjectLinksByTestCaseIds);
    }

    /**
     * Removes the given test cases from every test suite.
     */
    public int deleteTestingTemplateLinksByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testCaseIds, getMapperWithCurrentContext(batchMode)::deleteTestingTemplateLinksByTestCaseIds);
    }
}
