package com.garravan.irt.devops.operations.deployment.deploymentprocess.process;

import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.event.Level;
import org.springframework.stereotype.Component;

/**
 * Consumes the queue the deployment endpoint sends registered processes to: each process is run by
 * the deployment service and then marked finished in its results map, with the error that stopped
 * it in its progress log.
 */
@Component
public class DeploymentProcessRouter extends RouteBuilder {

    public static final String EXECUTE_DEPLOYMENT_ENDPOINT = "seda:executeDeployment?purgeWhenStopping=true";

    @Override
    public void configure() {
        from(EXECUTE_DEPLOYMENT_ENDPOINT)
            .routeId("executeDeploymentRoute")
            .doTry()
                .bean("deploymentService", "executeDeployment")
            .doCatch(Exception.class)
                .process(exchange -> exchange.getIn().getBody(DeploymentProcess.class).logProgress(Level.ERROR,
                    "Deployment process failed: " + exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class).getMessage()))
            .doFinally()
                .process(exchange -> {
                    DeploymentProcess process = exchange.getIn().getBody(DeploymentProcess.class);
                    process.setFinished(true);
                    process.syncResult();
                })
            .end();
    }
}
