package com.garravan.irt.common.model.testcaserunning;

import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;

/**
 * How a test case is run.
 */
public enum TestCaseRunningMode {

    RUN_WITH_NORMAL_DATA,
    RUN_WITH_TEST_DATA;

    /**
     * Test (mock) data is used when the comparison settings that fit the test case ask for it, or,
     * without such settings, when the test configuration of the test object does.
     */
    public static TestCaseRunningMode determineTestCaseRunningMode(ComparisonSettings comparisonSettings,
                                                                   IntegrationObject.TestConfiguration testConfiguration) {
        boolean testWithMockData = comparisonSettings != null
            ? comparisonSettings.isTestWithMockData()
            : testConfiguration != null && testConfiguration.isTestWithMockData();
        return testWithMockData ? RUN_WITH_TEST_DATA : RUN_WITH_NORMAL_DATA;
    }
}
