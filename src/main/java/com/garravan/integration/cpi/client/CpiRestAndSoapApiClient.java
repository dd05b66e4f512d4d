package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;

import java.util.List;

/**
 * REST and SOAP API provider artifacts of packages, through the workspace API.
 */
public class CpiRestAndSoapApiClient extends AbstractCpiClient {

    public CpiRestAndSoapApiClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<CpiArtifact> getRestAndSoapApiObjectsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                               String packageName, String packageExternalId) {
        return getWorkspaceArtifacts(requestContext, packageTechnicalName, packageName, packageExternalId, "RESTAPIProvider", "SOAPAPIProvider");
    }

    public byte[] downloadRestOrSoapApi(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return downloadWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId);
    }

    /**
     * Undeploys the artifact (when deployed) and deletes it from the package.
     */
    public void deleteAndUndeployRestOrSoapApi(String packageExternalId, String artifactExternalId, String technicalName, RequestContext requestContext) {
        try {
            executeDelete(requestContext, String.format("%s/IntegrationRuntimeArtifacts('%s')", API, encode(technicalName)));
        } catch (RuntimeException ex) {
            // not deployed
        }
        deleteWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId);
    }
}
