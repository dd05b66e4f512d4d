package com.garravan.irt.common.model.organizationprogress;

/**
 * Milestones of an organization getting started with the tool.
 */
public enum OrganizationProgressEventType {

    SYSTEM_STARTED,
    CPI_AGENT_TEST_SUCCESSFUL,
    TEST_CASE_CREATED,
    EM_TEST_CASE_CREATED,
    TEST_CASE_MIGRATED_FROM_PI_TO_CPI,
    MIGRATION_REPORT_CREATED;
}
