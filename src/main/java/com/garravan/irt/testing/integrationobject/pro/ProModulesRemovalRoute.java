package com.garravan.irt.testing.integrationobject.pro;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Runs the module removal requests of PRO agents in the background.
 */
@Component
public class ProModulesRemovalRoute extends RouteBuilder {

    public static final String REMOVE_ALL_MODULES_ENDPOINT = "seda:testing/removeAllModules";

    @Override
    public void configure() {
        from(REMOVE_ALL_MODULES_ENDPOINT)
            .routeId("testing/removeAllModulesRoute")
            .bean("proModulesRemovalService", "removeAllModules");
    }
}
