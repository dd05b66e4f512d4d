package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;

import java.util.List;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for testing template run rows; statements in the XML file of the same name.
 */
@Mapper
public interface TestingTemplateRunMapper {

    List<String> selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(List<String> testingTemplateIds, String organizationId);

    List<MutablePair<String, String>> selectLastRunResultIdsByTestingTemplateIds(List<String> testingTemplateIds);

    int insert(TestingTemplateRun testingTemplateRun);

    int update(TestingTemplateRun testingTemplateRun);

    List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria criteria);

    TestingTemplateRun getByIdAndOrganizationId(String id, String organizationId);

    TestingTemplateRun getLastByTestingTemplateIdAndOrganizationId(String testingTemplateId, String organizationId);

    int deleteByIds(List<String> ids);
}
