package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateMessageMappingRequest;

/**
 * Message mappings: created and updated through the public API (MessageMappingDesigntimeArtifacts), deployed and deleted through
 * the workspace API.
 */
public class CpiMessageMappingClient extends AbstractCpiClient {

    public CpiMessageMappingClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void createMessageMapping(RequestContext requestContext, CreateMessageMappingRequest request) {
        createDesigntimeArtifact(requestContext, "MessageMappingDesigntimeArtifacts", request.getId(), request.getName(),
            request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void updateArtifact(RequestContext requestContext, UpdateMessageMappingRequest request) {
        updateDesigntimeArtifact(requestContext, "MessageMappingDesigntimeArtifacts", request.getId(), request.getName(),
            request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void deleteMessageMapping(String packageExternalId, String artifactExternalId, String artifactName, RequestContext requestContext) {
        deleteWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId);
    }

    public String deployMessageMapping(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return deployWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId, "messagemappings", artifactExternalId);
    }
}
