package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateScriptCollectionRequest;

/**
 * Script collections: created and updated through the public API (ScriptCollectionDesigntimeArtifacts), deployed and deleted through
 * the workspace API.
 */
public class CpiScriptCollectionClient extends AbstractCpiClient {

    public CpiScriptCollectionClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void createScriptCollection(RequestContext requestContext, CreateScriptCollectionRequest request) {
        createDesigntimeArtifact(requestContext, "ScriptCollectionDesigntimeArtifacts", request.getId(), request.getName(),
            request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void updateArtifact(RequestContext requestContext, UpdateScriptCollectionRequest request) {
        updateDesigntimeArtifact(requestContext, "ScriptCollectionDesigntimeArtifacts", request.getId(), request.getName(),
            request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void deleteScriptCollection(String packageExternalId, String artifactExternalId, String artifactName, RequestContext requestContext) {
        deleteWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId);
    }

    public String deployScriptCollection(RequestContext requestContext, String packageExternalId, String artifactExternalId, String artifactName) {
        return deployWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId, "scriptcollections", artifactName);
    }
}
