package com.garravan.irt.service.organizationprogress;

import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Publishes the onboarding progress events of organizations as application events;
 * OrganizationProgressEventListener stores them and reports them to the licence server.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OrganizationProgressNotifier implements OrganizationProgressNotifierFacade {

    private final ApplicationEventPublisher applicationEventPublisher;

    public void publishEvent(OrganizationProgressEvent event) {
        log.debug("#publishEvent: {}", event);
        applicationEventPublisher.publishEvent(event);
    }

    @Override
    public void publishMigrationReportOrganizationProgressEvent(String organizationId) {
        publishEvent(new OrganizationProgressEvent(organizationId, OrganizationProgressEventType.MIGRATION_REPORT_CREATED));
    }
}
