package com.garravan.irt.testing.testcase.result.cleaner;

/**
 * Names of the application properties of the cleanup of old testing results: whether it runs, its
 * Quartz cron expression and how long test run results are kept.
 */
public final class TestingResultsCleanerJob {

    public static final String ENABLE_TASK_PROPERTY = "enableTestingResultsCleanerTask";
    public static final String CRON_EXPRESSION_PROPERTY = "testingResultsCleanerTask";
    public static final String LIFETIME_PERIOD_PROPERTY = "testingResultsLifetimePeriod";

    private TestingResultsCleanerJob() {
    }
}
