package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.TestRun;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for test run rows; statements in the XML file of the same name.
 */
@Mapper
public interface TestRunMapper {

    List<TestRun> searchByCriteria(TestRunSearchCriteria criteria);

    int update(TestRun testRun);

    TestRun getByIdAndOrganizationId(String id, String organizationId);

    TestRun getById(String id);
}
