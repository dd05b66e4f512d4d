package com.garravan.irt.changetracking.synchronization.process;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * The synchronization of PI/PO agents that synchronize the SAP repository objects their objects
 * use on demand: the requested object types go through the common synchronization of object
 * types, which also synchronizes the repository objects they refer to.
 */
@Slf4j
@Component
public class ProSapObjectsSynchronizationRoute extends RouteBuilder {

    @Override
    public void configure() {
        from("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
            .routeId("proCttSapAndLinkedObjectsSynchronizationRoute")
            .log(LoggingLevel.DEBUG, log, "Synchronization of ${body} object types with the SAP repository objects they use, agent ${header.agent.systemId}")
            .to("direct:commonCttObjectsSynchronizationRoute");
    }
}
