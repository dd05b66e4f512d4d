package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TrimmedData;
import com.garravan.irt.testing.rest.dto.testcase.TestCaseDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Written-out implementation of TestCaseDtoMapper; null in, null out. The trimmed lists of the
 * test case are used when filled, else they are built from the full linked objects.
 */
public class TestCaseDtoMapperImpl implements TestCaseDtoMapper {

    @Override
    public TestCaseDto transformTestCaseToTestCaseDto(TestCase testCase) {
        if (testCase == null) {
            return null;
        }
        TestCaseDto testCaseDto = new TestCaseDto();
        testCaseDto.setId(testCase.getId());
        testCaseDto.setAgentObjectId(testCase.getAgentObjectId());
        if (testCase.getAgentObject() != null) {
            testCaseDto.setAgentObject(new TrimmedData(testCase.getAgentObject().getId(), testCase.getAgentObject().getEntityTitle()));
        } else if (testCase.getAgentObjectTrimmedData() != null) {
            testCaseDto.setAgentObject(new TrimmedData(testCase.getAgentObjectTrimmedData().getId(), testCase.getAgentObjectTrimmedData().getTitle()));
        }
        testCaseDto.setCreationDate(testCase.getCreationDate());
        testCaseDto.setCreatedBy(testCase.getCreatedBy());
        testCaseDto.setProcessingType(testCase.getProcessingType());
        testCaseDto.setTitle(testCase.getTitle());
        testCaseDto.setTestCaseType(testCase.getTestCaseType());
        testCaseDto.setHasConfidentialData(testCase.isHasConfidentialData());
        testCaseDto.setAgentSystemId(testCase.getAgentSystemId());
        testCaseDto.setMessage(testCase.getMessage());
        testCaseDto.setPartner(testCase.getPartner());
        testCaseDto.setLandscapeId(testCase.getLandscapeId());
        testCaseDto.setReceivedInboundCount(testCase.getReceivedInboundCount());
        testCaseDto.setReceivedOutboundCount(testCase.getReceivedOutboundCount());
        testCaseDto.setTestRunsCount(testCase.getTestRunsCount());
        testCaseDto.setTestObjectsCount(testCase.getTestObjectsCount());
        testCaseDto.setTestSuitesCount(testCase.getTestSuitesCount());
        testCaseDto.setLastTestRunStatus(testCase.getLastTestRunStatus());
        testCaseDto.setLastTestRunDuration(testCase.getLastTestRunDuration());
        if (testCase.getTestObjectsTrimmedDataList() != null) {
            testCaseDto.setTestObjects(new ArrayList<>(testCase.getTestObjectsTrimmedDataList()));
        } else if (testCase.getTestObjects() != null) {
            List<TrimmedData> testObjects = new ArrayList<>(testCase.getTestObjects().size());
            for (IntegrationObject testObject : testCase.getTestObjects()) {
                testObjects.add(new TrimmedData(testObject.getId(), testObject.getEntityTitle()));
            }
            testCaseDto.setTestObjects(testObjects);
        }
        if (testCase.getTestSuitesTrimmedDataList() != null) {
            testCaseDto.setTestSuites(new ArrayList<>(testCase.getTestSuitesTrimmedDataList()));
        } else if (testCase.getTestSuites() != null) {
            List<TrimmedData> testSuites = new ArrayList<>(testCase.getTestSuites().size());
            for (TestingTemplate testSuite : testCase.getTestSuites()) {
                testSuites.add(new TrimmedData(testSuite.getId(), testSuite.getTitle()));
            }
            testCaseDto.setTestSuites(testSuites);
        }
        return testCaseDto;
    }

    @Override
    public List<TestCaseDto> transformTestCaseListToTestCaseDtoList(List<TestCase> testCases) {
        if (testCases == null) {
            return null;
        }
        List<TestCaseDto> list = new ArrayList<>(testCases.size());
        for (TestCase testCase : testCases) {
            list.add(transformTestCaseToTestCaseDto(testCase));
        }
        return list;
    }
}
