package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for test case rows; statements in the XML file of the same name.
 */
@Mapper
public interface TestCaseMapper {

    List<TestCase> searchByCriteria(TestCaseSearchCriteria criteria);

    List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds);

    int addLinkToTestingTemplate(String testCaseId, String testingTemplateId);

    int deleteLinkToTestingTemplate(String testCaseId, String testingTemplateId);

    int deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(List<String> testingTemplateIds);

    List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId);

    int deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(String testObjectId, List<String> testCaseIds);

    int insert(TestCase testCase);

    int update(TestCase testCase);

    List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId);

    List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId);

    TestCase getById(String id);

    TestCase getByIdAndOrganizationId(String id, String organizationId);

    int addLinkToTestObject(String testCaseId, String testObjectId);

    List<TestingTemplateToTestCaseLink> selectTestingTemplateToTestCaseLinksByTestCaseIds(List<String> testCaseIds);

    List<TestCase> selectByFilter(TestCaseFilter filter);

    int getCountByFilter(TestCaseFilter filter);

    int deleteByIds(List<String> ids);

    int deleteTestObjectLinksByTestCaseIds(List<String> testCaseIds);

    int deleteTestingTemplateLinksByTestCaseIds(List<String> testCaseIds);
}
