package com.garravan.irt.service.jobs;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Checks every minute which jobs of the organizations are due.
 */
@Component
public class OrganizationScheduledJobsRoute extends RouteBuilder {

    @Override
    public void configure() {
        from("timer:organizationScheduledJobs?period=60000&delay=60000")
            .routeId("jobs/organizationScheduledJobsRoute")
            .bean("organizationScheduledJobsService", "runDueJobs");
    }
}
