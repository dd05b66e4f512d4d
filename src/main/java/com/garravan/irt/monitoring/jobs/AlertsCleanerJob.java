package com.garravan.irt.monitoring.jobs;

/**
 * Names of the application properties of the alerts cleanup: whether it runs and its Quartz cron
 * expression (how long alerts are kept is the alertsRetentionConfig property).
 */
public final class AlertsCleanerJob {

    public static final String ENABLE_ALERTS_CLEANER_TASK_PROPERTY = "enableAlertsCleanerTask";
    public static final String CRON_EXPRESSION_PROPERTY = "alertsCleanerTask";

    private AlertsCleanerJob() {
    }
}
