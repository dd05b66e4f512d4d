package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

import java.util.List;

import tools.jackson.databind.JsonNode;

/**
 * Deployed artifacts as the operations view of the web UI lists them
 * (/itspaces/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentsListCommand),
 * with their runtime (registry) ids.
 */
public class IntegrationContentWebApiClient extends AbstractCpiClient {

    private static final String COMPONENTS_LIST = "/itspaces/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentsListCommand";

    public IntegrationContentWebApiClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<IntegrationContent> getAllIntegrationRuntimeArtifacts(RequestContext requestContext) {
        JsonNode root = readJson(executeGet(requestContext, COMPONENTS_LIST));
        return root.path("artifactInformations").values().stream()
            .map(node -> IntegrationContent.builder()
                .id(text(node, "symbolicName"))
                .externalId(text(node, "id"))
                .name(text(node, "name"))
                .version(text(node, "version"))
                .type(text(node, "type"))
                .deployedBy(text(node, "deployedBy"))
                .deployedOn(date(node, "deployedOn"))
                .status(text(node, "semanticState"))
                .build())
            .toList();
    }
}
