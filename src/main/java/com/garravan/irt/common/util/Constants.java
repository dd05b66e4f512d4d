/*
 * Collects shared constants: application property keys, some with defaults, correlation ID
 * prefixes and a key-value map name. The configuration property list mixes plain key strings with
 * keys declared as constants in the cleaner jobs and the B2B authentication helper. Those key
 * names are therefore defined once in their own classes and only referenced here.
 */
package com.garravan.irt.common.util;

import com.garravan.irt.common.jobs.AuditCleanerJob;
import com.garravan.irt.monitoring.jobs.AlertsCleanerJob;
import com.garravan.irt.monitoring.jobs.MonitoredMessagesCleanerJob;
import com.garravan.irt.testing.testcase.result.cleaner.TestingResultsCleanerJob;

import java.util.Arrays;
import java.util.List;

public class Constants {

    public static final String SECURED_PASS_STUB = "SECURED";
    public static final String MAX_TESTING_PERIOD = "maxTestingPeriod";
    public static final String TEST_RUN_TIMEOUT_PROPERTY = "testRunTimeout";
    public static final int TEST_RUN_TIMEOUT_PROPERTY_DEFAULT_VALUE = 1;
    public static final String SCENARIO_MAPPING_PAYLOAD_ID = "scenarioMappingPayloadId";
    public static final String ANONYMIZATION_VARIABLES_PAYLOAD_ID = "anonymizationVariablesPayloadId";
    public static final String MAX_TEST_DATA_SIZE_TO_DOWNLOAD = "maxTestDataSizeToDownload";

    /**
     * Arrays.asList gives a fixed-size list, so set works but add or remove throws
     * UnsupportedOperationException. Several entries reuse the key constants declared above and in
     * other classes, so renaming one of them changes this list as well.
     */
    public static List<String> APPLICATION_CONFIGURATION_PROPERTIES = Arrays.asList("transportCreatorCanApproveOwnTransports", "useBundledCsvReportGenerationStrategy",
            "enableSuccessfulMsg", "xiSenderSCVI", "useIndividualLandscapesByDefault", MAX_TESTING_PERIOD, "isScheduleTemplates", TEST_RUN_TIMEOUT_PROPERTY,
            "enableTemplateRunnerJob", "schedulerCron", TestingResultsCleanerJob.ENABLE_TASK_PROPERTY, TestingResultsCleanerJob.CRON_EXPRESSION_PROPERTY, TestingResultsCleanerJob.LIFETIME_PERIOD_PROPERTY,
            AlertsCleanerJob.ENABLE_ALERTS_CLEANER_TASK_PROPERTY, AlertsCleanerJob.CRON_EXPRESSION_PROPERTY, "alertsRetentionConfig",
            AuditCleanerJob.AUDIT_TRACE_LIFETIME_PERIOD_PROPERTY, AuditCleanerJob.AUDIT_INFO_LIFETIME_PERIOD_PROPERTY, AuditCleanerJob.AUDIT_WARNING_LIFETIME_PERIOD_PROPERTY, AuditCleanerJob.AUDIT_ERROR_LIFETIME_PERIOD_PROPERTY,
            MonitoredMessagesCleanerJob.ENABLE_MONITORED_MESSAGES_CLEANER_TASK_PROPERTY, MonitoredMessagesCleanerJob.CRON_EXPRESSION_PROPERTY,
            "enableTemplateResultNotifierJob", "resultNotificationCron",
            "smtpHost", "smtpPort", "smtpUsername", "pwdSmtpPassword", "emailIntegrationEnabled", "mailProtocol", "enableStartTLS", "emailFrom", "emailTo",
            "supportToolAlertsHandlerTask", "enableSupportToolAlertsHandlerTask", "supportToolReprocessingTask", "enableSupportToolReprocessingTask",
            "enableChangesDetectionForCpiAgents", "emailsToNotifyAboutDetectedChanges",
            "enableGarravanBot", "pwdOpenAiApiKey", "openAiDefaultModel", "openAiDefaultTemperature",
            "skipSynchronizationOfDataTypesByDefault", "enableAutomatedLicensing", MAX_TEST_DATA_SIZE_TO_DOWNLOAD,
            B2bProtectedApiAuthUtils.B2B_AUTH_KVM_NAME);

    /**
     * Both other prefixes start with IRT, so a startsWith check against the IRT prefix matches IDs
     * built with any of the three.
     */
    public static final String CPI_CORRELATION_ID_PREFIX_WITH_CONFIDENTIAL_DATA = "IRT_conf";
    public static final String CPI_CORRELATION_ID_PREFIX_WITHOUT_CONFIDENTIAL_DATA = "IRT";
    public static final String CPI_CORRELATION_ID_PREFIX_WITHOUT_CONFIDENTIAL_DATA_EVENT_MESH = "IRT_event_mesh_testing";
    public static final String GARRAVAN_TESTING_TOOL_KVM_NAME = "GarravanTestingToolKVM";
}
