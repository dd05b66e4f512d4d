package com.garravan.irt.common.facade;

/**
 * Records the organization's onboarding progress events.
 */
public interface OrganizationProgressNotifierFacade {

    void publishMigrationReportOrganizationProgressEvent(String organizationId);
}
