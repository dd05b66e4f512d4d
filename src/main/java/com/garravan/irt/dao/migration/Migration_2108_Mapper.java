package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.TestRunResult;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper with the statements of the data migrations of release 2108.
 */
@Mapper
public interface Migration_2108_Mapper {

    int getCountOfRegressionTestRunResultsWithWrongRunStatuses(String defaultOrganizationId);

    List<TestRunResult> getRegressionTestRunResultsWithWrongRunStatuses(String defaultOrganizationId, int offset, int limit);

    int setNotReceivedStatusToTestRunResultsInsteadOfWrongStatusesByIds(String defaultOrganizationId, List<String> testRunResultIds);

    int setNotReceivedStatusToTestRunResultsInsteadOfWrongStatusesForBaseLineTestCases(String defaultOrganizationId);
}
