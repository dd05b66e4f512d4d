package com.garravan.irt.changetracking.apiproxypoliciesupdate;

import org.apache.camel.ExchangePattern;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Updates of the Garravan error handling policies of API proxies: the entry point registers the
 * result under the request id and returns at once; the update itself runs on a seda consumer.
 */
@Component
public class ApiProxyGarravanPoliciesRoute extends RouteBuilder {

    static final String ENTRY_POINT = "direct:apiProxyGarravanPoliciesRouterEntryPoint";
    static final String UPDATE_ENDPOINT = "seda:apiProxyGarravanPoliciesUpdate?purgeWhenStopping=true";

    @Override
    public void configure() {
        from(ENTRY_POINT)
            .routeId("apiProxyGarravanPoliciesRouterEntryPoint")
            .log(LoggingLevel.DEBUG, log, "Update of Garravan policies ${header.requestId}: ${body}")
            .bean("apiProxyGarravanPoliciesService", "registerResult")
            .to(ExchangePattern.InOnly, UPDATE_ENDPOINT);

        from(UPDATE_ENDPOINT)
            .routeId("apiProxyGarravanPoliciesUpdate")
            .bean("apiProxyGarravanPoliciesService", "updateGarravanPolicies");
    }
}
