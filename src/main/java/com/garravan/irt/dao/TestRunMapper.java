package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.TestMessageGroupData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.projection.Counter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for test run rows; statements in the XML file of the same name.
 */
@Mapper
public interface TestRunMapper {

    List<TestRun> searchByCriteria(TestRunSearchCriteria criteria);

    int insert(TestRun testRun);

    int update(TestRun testRun);

    TestRun getByIdAndOrganizationId(String id, String organizationId);

    TestRun getById(String id);

    /**
     * The inbound messages of the test cases of the given test runs, one row per test run and
     * message, in the order they are to be sent.
     */
    List<TestMessageGroupData> selectMessagesForRegressionTestRunning(List<String> testRunIds);

    /**
     * Per unfinished test run of the organization: the inbound messages of its test case.
     */
    List<Counter> selectTotalMessagesCountOfUnfinishedTestRuns(String organizationId);

    /**
     * Per unfinished test run of the organization: its messages sent so far.
     */
    List<Counter> selectSentMessagesCountOfUnfinishedTestRuns(String organizationId);

    /**
     * Per unfinished test run of the organization: its results received so far.
     */
    List<Counter> selectReceivedResultsCountOfUnfinishedTestRuns(String organizationId);

    int deleteByIds(List<String> ids);
}
