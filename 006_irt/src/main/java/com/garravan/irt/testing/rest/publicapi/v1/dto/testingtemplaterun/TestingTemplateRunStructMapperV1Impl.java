package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunStructMapperV1;

import java.util.ArrayList;
import java.util.List;

/**
 * Written-out implementation of TestingTemplateRunStructMapperV1; null in, null out. The test runs
 * are mapped with TestRunStructMapperV1.
 */
public class TestingTemplateRunStructMapperV1Impl implements TestingTemplateRunStructMapperV1 {

    @Override
    public TestingTemplateRunV1 testingTemplateRunToTestingTemplateRunV1(TestingTemplateRun testingTemplateRun) {
        if (testingTemplateRun == null) {
            return null;
        }
        TestingTemplateRunV1 testingTemplateRunV1 = new TestingTemplateRunV1();
        testingTemplateRunV1.setId(testingTemplateRun.getId());
        testingTemplateRunV1.setTestingTemplateId(testingTemplateRun.getTestingTemplateId());
        if (testingTemplateRun.getTestingTemplate() != null) {
            testingTemplateRunV1.setTestingTemplateTitle(testingTemplateRun.getTestingTemplate().getTitle());
        }
        testingTemplateRunV1.setResultStatus(testingTemplateRun.getResultStatus());
        testingTemplateRunV1.setRunBy(testingTemplateRun.getRunBy());
        testingTemplateRunV1.setRunDate(testingTemplateRun.getRunDate());
        testingTemplateRunV1.setTestCaseCount(testingTemplateRun.getTestCaseCount());
        testingTemplateRunV1.setReportType(testingTemplateRun.getReportType());
        testingTemplateRunV1.setTestRuns(TestRunStructMapperV1.INSTANCE.testRunListToTestRunV1List(testingTemplateRun.getTestRuns()));
        return testingTemplateRunV1;
    }

    @Override
    public List<TestingTemplateRunV1> testingTemplateRunListToTestingTemplateRunV1List(List<TestingTemplateRun> testingTemplateRuns) {
        if (testingTemplateRuns == null) {
            return null;
        }
        List<TestingTemplateRunV1> list = new ArrayList<>(testingTemplateRuns.size());
        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            list.add(testingTemplateRunToTestingTemplateRunV1(testingTemplateRun));
        }
        return list;
    }
}
