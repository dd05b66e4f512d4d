package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrimmedData;

import java.util.ArrayList;
import java.util.List;

/**
 * Written-out implementation of TestCaseStructMapperV1; null in, null out.
 */
public class TestCaseStructMapperV1Impl implements TestCaseStructMapperV1 {

    @Override
    public TestCaseV1 testCaseToTestCaseV1(TestCase testCase) {
        if (testCase == null) {
            return null;
        }
        TestCaseV1 testCaseV1 = new TestCaseV1();
        fillTestCaseV1(testCase, testCaseV1);
        return testCaseV1;
    }

    @Override
    public TestCaseWithFilledAdditionalPropertiesV1 testCaseToTestCaseWithFilledAdditionalPropertiesV1(TestCase testCase) {
        if (testCase == null) {
            return null;
        }
        TestCaseWithFilledAdditionalPropertiesV1 testCaseV1 = new TestCaseWithFilledAdditionalPropertiesV1();
        fillTestCaseV1(testCase, testCaseV1);
        if (testCase.getAgentObject() != null) {
            testCaseV1.setAgentObjectTitle(testCase.getAgentObject().getTitle());
        } else if (testCase.getAgentObjectTrimmedData() != null) {
            testCaseV1.setAgentObjectTitle(testCase.getAgentObjectTrimmedData().getTitle());
        }
        testCaseV1.setReceivedInboundCount(testCase.getReceivedInboundCount());
        testCaseV1.setReceivedOutboundCount(testCase.getReceivedOutboundCount());
        testCaseV1.setTestRunsCount(testCase.getTestRunsCount());
        testCaseV1.setTestObjectsCount(testCase.getTestObjectsCount());
        testCaseV1.setTestSuitesCount(testCase.getTestSuitesCount());
        testCaseV1.setLastTestRunStatus(testCase.getLastTestRunStatus());
        testCaseV1.setLastTestRunDuration(testCase.getLastTestRunDuration());
        testCaseV1.setTestObjectIds(trimmedDataListToIdList(testCase.getTestObjectsTrimmedDataList()));
        testCaseV1.setTestSuiteIds(trimmedDataListToIdList(testCase.getTestSuitesTrimmedDataList()));
        return testCaseV1;
    }

    @Override
    public List<TestCaseWithFilledAdditionalPropertiesV1> testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(List<TestCase> testCases) {
        if (testCases == null) {
            return null;
        }
        List<TestCaseWithFilledAdditionalPropertiesV1> list = new ArrayList<>(testCases.size());
        for (TestCase testCase : testCases) {
            list.add(testCaseToTestCaseWithFilledAdditionalPropertiesV1(testCase));
        }
        return list;
    }

    private static void fillTestCaseV1(TestCase testCase, TestCaseV1 testCaseV1) {
        testCaseV1.setId(testCase.getId());
        testCaseV1.setAgentObjectId(testCase.getAgentObjectId());
        testCaseV1.setCreationDate(testCase.getCreationDate());
        testCaseV1.setCreatedBy(testCase.getCreatedBy());
        testCaseV1.setProcessingType(testCase.getProcessingType());
        testCaseV1.setTitle(testCase.getTitle());
        testCaseV1.setTestCaseType(testCase.getTestCaseType());
        testCaseV1.setHasConfidentialData(testCase.isHasConfidentialData());
        testCaseV1.setAgentSystemId(testCase.getAgentSystemId());
        testCaseV1.setMessage(testCase.getMessage());
        testCaseV1.setPartner(testCase.getPartner());
        testCaseV1.setLandscapeId(testCase.getLandscapeId());
    }

    private static List<String> trimmedDataListToIdList(List<TrimmedData> trimmedDataList) {
        if (trimmedDataList == null) {
            return null;
        }
        List<String> ids = new ArrayList<>(trimmedDataList.size());
        for (TrimmedData trimmedData : trimmedDataList) {
            ids.add(trimmedData.getId());
        }
        return ids;
    }
}
