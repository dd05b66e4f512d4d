package com.garravan.irt.testing.polling.cpi;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Consumes the polling requests that TestMessageSenderRoute starts once all messages of a batch
 * are sent.
 */
@Component
public class CpiAutomaticMessagesPollingRoute extends RouteBuilder {

    @Override
    public void configure() {
        from("seda:startAutomaticMessagesPolling")
            .routeId("testing/startAutomaticMessagesPollingRoute")
            .bean("cpiIFlowAutomaticPollingService", "pollMessages");
    }
}
