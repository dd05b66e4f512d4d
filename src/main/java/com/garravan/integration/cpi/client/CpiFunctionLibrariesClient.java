package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateFunctionLibrariesRequest;

/**
 * Function libraries: uploaded into a package and deployed through the workspace API.
 */
public class CpiFunctionLibrariesClient extends AbstractCpiClient {

    public CpiFunctionLibrariesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void createFunctionLibraries(RequestContext requestContext, CreateFunctionLibrariesRequest request) {
        uploadWorkspaceArtifact(requestContext, request.getPackageExternalId(), "FunctionLibraries", request.getId(), request.getName(),
            request.getDescription(), request.getBundledModel());
    }

    /**
     * Returns the task id of the deployment.
     */
    public String deployFunctionLibraries(RequestContext requestContext, String packageExternalId, String artifactExternalId, String artifactName) {
        return deployWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId, "functionlibraries", artifactName);
    }
}
