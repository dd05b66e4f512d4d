package com.garravan.irt.testing.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.model.TestRun;

import java.util.ArrayList;
import java.util.List;

/**
 * Written-out implementation of TestRunStructMapperV1; null in, null out.
 */
public class TestRunStructMapperV1Impl implements TestRunStructMapperV1 {

    @Override
    public TestRunV1 testRunToTestRunV1(TestRun testRun) {
        if (testRun == null) {
            return null;
        }
        TestRunV1 testRunV1 = new TestRunV1();
        testRunV1.setId(testRun.getId());
        testRunV1.setTestCaseId(testRun.getTestCaseId());
        testRunV1.setTestObjectId(testRun.getTestObjectId());
        testRunV1.setTestingTemplateRunId(testRun.getTestingTemplateRunId());
        testRunV1.setRunDate(testRun.getRunDate());
        testRunV1.setRunBy(testRun.getRunBy());
        testRunV1.setDuration(testRun.getDuration());
        testRunV1.setStatus(testRun.getStatus());
        testRunV1.setTestCaseType(testRun.getTestCaseType());
        testRunV1.setAgentSystemId(testRun.getAgentSystemId());
        testRunV1.setTestSystemId(testRun.getTestSystemId());
        testRunV1.setAgentObjectTitle(testRun.getAgentObjectTitle());
        testRunV1.setTestObjectTitle(testRun.getTestObjectTitle());
        testRunV1.setTestCaseTitle(testRun.getTestCaseTitle());
        testRunV1.setTestingTemplateTitle(testRun.getTestingTemplateTitle());
        testRunV1.setMessage(testRun.getMessage());
        testRunV1.setPartner(testRun.getPartner());
        testRunV1.setTotalTestedMessagesCount(testRun.getTotalTestedMessagesCount());
        testRunV1.setSuccessfulMessagesCount(testRun.getSuccessfulMessagesCount());
        testRunV1.setFailedMessagesCount(testRun.getFailedMessagesCount());
        testRunV1.setNotReceivedMessagesCount(testRun.getNotReceivedMessagesCount());
        testRunV1.setReceivedMessagesCount(testRun.getReceivedMessagesCount());
        testRunV1.setUnexpectedMessagesCount(testRun.getUnexpectedMessagesCount());
        testRunV1.setNotComparedMessagesCount(testRun.getNotComparedMessagesCount());
        return testRunV1;
    }

    @Override
    public List<TestRunV1> testRunListToTestRunV1List(List<TestRun> testRuns) {
        if (testRuns == null) {
            return null;
        }
        List<TestRunV1> list = new ArrayList<>(testRuns.size());
        for (TestRun testRun : testRuns) {
            list.add(testRunToTestRunV1(testRun));
        }
        return list;
    }
}
