package com.garravan.irt.service;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Consumes the notifications PropertyController sends after an organization's properties were
 * saved (body: the organization id); without a consumer every property update failed.
 */
@Slf4j
@Component
public class PropertiesUpdateNotifierRoute extends RouteBuilder {

    @Override
    public void configure() {
        from("direct:propertiesUpdateNotifier")
            .routeId("properties/propertiesUpdateNotifierRoute")
            .log(LoggingLevel.DEBUG, log, "Properties of organization ${body} were updated");
    }
}
