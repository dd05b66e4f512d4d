package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.RuntimeArtifactIdentifier;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;

/**
 * Deployed (runtime) artifacts of the public API (/api/v1/IntegrationRuntimeArtifacts).
 */
public class IntegrationContentClient extends AbstractCpiClient {

    public IntegrationContentClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<IntegrationContent> getAllIntegrationRuntimeArtifacts(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, API + "/IntegrationRuntimeArtifacts"), IntegrationContentClient::toIntegrationContent);
    }

    /**
     * The runtime artifact with the given id (the technical name of the deployed artifact).
     */
    public IntegrationContent getIntegrationRuntimeArtifact(RequestContext requestContext, String id) {
        String body = executeGet(requestContext, String.format("%s/IntegrationRuntimeArtifacts('%s')", API, encode(id)));
        return StringUtils.isBlank(body) ? null : toIntegrationContent(readODataEntity(body));
    }

    /**
     * Undeploys the runtime artifact: on the default runtime by the technical name (the runtime
     * artifact's id there), on another runtime location by its runtime id, else by the technical
     * name.
     */
    public void undeployIntegrationRuntimeArtifact(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        boolean defaultRuntime = StringUtils.isBlank(requestContext.getRuntimeLocationId())
            || requestContext.getRuntimeLocationId().equals(requestContext.getDefaultRuntimeLocationId());
        String id = defaultRuntime ? identifier.getTechnicalName() : StringUtils.defaultIfBlank(identifier.getRuntimeArtifactId(), identifier.getTechnicalName());
        executeDelete(requestContext, String.format("%s/IntegrationRuntimeArtifacts('%s')", API, encode(id)));
    }

    static IntegrationContent toIntegrationContent(JsonNode node) {
        return IntegrationContent.builder()
            .id(text(node, "Id"))
            .externalId(text(node, "Id"))
            .version(text(node, "Version"))
            .name(text(node, "Name"))
            .type(text(node, "Type"))
            .deployedBy(text(node, "DeployedBy"))
            .deployedOn(date(node, "DeployedOn"))
            .status(text(node, "Status"))
            .runtimeLocationId(text(node, "RuntimeLocationId"))
            .build();
    }
}
