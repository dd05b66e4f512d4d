package com.garravan.irt.monitoring.jobs;

/**
 * Names of the application properties of the cleanup of monitored messages: whether it runs and
 * its Quartz cron expression.
 */
public final class MonitoredMessagesCleanerJob {

    public static final String ENABLE_MONITORED_MESSAGES_CLEANER_TASK_PROPERTY = "enableMonitoredMessagesCleanerTask";
    public static final String CRON_EXPRESSION_PROPERTY = "monitoredMessagesCleanerTask";

    private MonitoredMessagesCleanerJob() {
    }
}
