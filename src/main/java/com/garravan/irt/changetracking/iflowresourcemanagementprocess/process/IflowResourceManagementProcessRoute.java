package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Runs the iFlow resource renaming processes: right away (body: the process id) or when the
 * initial synchronization of the iFlow has finished (body: the SynchronizationFinishedEvent).
 */
@Component
public class IflowResourceManagementProcessRoute extends RouteBuilder {

    static final String RENAMING_ENDPOINT = "seda:iflowResourceRenaming?purgeWhenStopping=true";
    static final String AFTER_INITIAL_SYNCHRONIZATION_ENDPOINT = "seda:iflowResourceRenamingAfterInitialSynchronization?purgeWhenStopping=true";

    @Override
    public void configure() {
        from(RENAMING_ENDPOINT)
            .routeId("iflowResourceRenaming")
            .bean("iFlowResourceRenamingService", "renameIFlowResource");

        from(AFTER_INITIAL_SYNCHRONIZATION_ENDPOINT)
            .routeId("iflowResourceRenamingAfterInitialSynchronization")
            .bean("iFlowResourceRenamingService", "continueAfterInitialSynchronization");
    }
}
