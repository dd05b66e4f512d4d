package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateImportedArchivesRequest;

/**
 * Imported archives: uploaded into a package and deployed through the workspace API.
 */
public class CpiImportedArchivesClient extends AbstractCpiClient {

    public CpiImportedArchivesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void createImportedArchives(RequestContext requestContext, CreateImportedArchivesRequest request) {
        uploadWorkspaceArtifact(requestContext, request.getPackageExternalId(), "ImportedArchives", request.getId(), request.getName(),
            request.getDescription(), request.getBundledModel());
    }

    /**
     * Returns the task id of the deployment.
     */
    public String deployImportedArchives(RequestContext requestContext, String packageExternalId, String artifactExternalId, String artifactName) {
        return deployWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId, "importedarchives", artifactName);
    }
}
