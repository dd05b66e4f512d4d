package com.garravan.irt.common.jobs;

/**
 * Names of the application properties that set how long audit records of each level are kept
 * before they are cleaned up.
 */
public final class AuditCleanerJob {

    public static final String AUDIT_TRACE_LIFETIME_PERIOD_PROPERTY = "auditTraceLifetimePeriod";
    public static final String AUDIT_INFO_LIFETIME_PERIOD_PROPERTY = "auditInfoLifetimePeriod";
    public static final String AUDIT_WARNING_LIFETIME_PERIOD_PROPERTY = "auditWarningLifetimePeriod";
    public static final String AUDIT_ERROR_LIFETIME_PERIOD_PROPERTY = "auditErrorLifetimePeriod";

    private AuditCleanerJob() {
    }
}
