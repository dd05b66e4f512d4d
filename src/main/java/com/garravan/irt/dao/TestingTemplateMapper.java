package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for testing template rows; statements in the XML file of the same name.
 */
@Mapper
public interface TestingTemplateMapper {

    List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria criteria);

    int deleteByIds(List<String> ids);

    TestingTemplate getByIdAndOrganizationId(String id, String organizationId);

    int insert(TestingTemplate testingTemplate);

    int update(TestingTemplate testingTemplate);

    List<TestingTemplate> selectByFilter(TestSuiteFilter filter);

    int getCountByFilter(TestSuiteFilter filter);
}
