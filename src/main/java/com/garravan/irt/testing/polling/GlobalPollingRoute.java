package com.garravan.irt.testing.polling;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Runs the polling requests started by users in the background.
 */
@Component
public class GlobalPollingRoute extends RouteBuilder {

    public static final String GLOBAL_POLLING_ENDPOINT = "seda:testing/globalPolling";

    @Override
    public void configure() {
        from(GLOBAL_POLLING_ENDPOINT)
            .routeId("testing/globalPollingRoute")
            .bean("globalPollingService", "poll");
    }
}
