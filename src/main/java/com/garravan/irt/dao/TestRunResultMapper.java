package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.TestRunResult;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for test run result rows; statements in the XML file of the same name.
 */
@Mapper
public interface TestRunResultMapper {

    List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria criteria);

    int deleteByIds(List<String> ids);

    int insert(TestRunResult testRunResult);

    int update(TestRunResult testRunResult);

    int linkUnexpectedTestRunResultsToMessageRuns(String organizationId);
}
