package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateValueMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateValueMappingRequest;

/**
 * Value mappings: created and updated through the public API (ValueMappingDesigntimeArtifacts), deployed and deleted through
 * the workspace API.
 */
public class CpiValueMappingClient extends AbstractCpiClient {

    public CpiValueMappingClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void createValueMapping(RequestContext requestContext, CreateValueMappingRequest request) {
        createDesigntimeArtifact(requestContext, "ValueMappingDesigntimeArtifacts", request.getId(), request.getName(),
            request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void updateArtifact(RequestContext requestContext, UpdateValueMappingRequest request) {
        updateDesigntimeArtifact(requestContext, "ValueMappingDesigntimeArtifacts", request.getId(), request.getName(),
            request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void deleteValueMapping(String packageExternalId, String artifactExternalId, String artifactName, RequestContext requestContext) {
        deleteWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId);
    }

    /**
     * Deploys the value mapping through the workspace API; returns the task id.
     */
    public String deployValueMapping(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return deployWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId, "valuemappings", artifactExternalId);
    }
}
