package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;

import java.util.List;

import tools.jackson.databind.JsonNode;

/**
 * Integration flows: listed and downloaded through the workspace API, created, updated and
 * deployed through the public API (IntegrationDesigntimeArtifacts), with the deployment state
 * from the workspace deploy status and the runtime artifacts.
 */
public class CpiIntegrationFlowClient extends AbstractCpiClient {

    public CpiIntegrationFlowClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<CpiArtifact> getIFlowsByPackage(RequestContext requestContext, String packageTechnicalName, String packageName, String packageExternalId) {
        return getWorkspaceArtifacts(requestContext, packageTechnicalName, packageName, packageExternalId, CpiArtifactType.IFLOW.getWorkspaceType());
    }

    public byte[] downloadIFlow(RequestContext requestContext, String packageExternalId, String iflowExternalId) {
        return downloadWorkspaceArtifact(requestContext, packageExternalId, iflowExternalId);
    }

    public void createIFlow(RequestContext requestContext, CreateIFlowRequest request) {
        createDesigntimeArtifact(requestContext, "IntegrationDesigntimeArtifacts", request.getId(), request.getName(),
            request.getPackageTechnicalName(), request.getBundledModel());
    }

    /**
     * Replaces the content of the integration flow; the request names it and its package by their
     * external (registry) ids.
     */
    public void updateArtifact(RequestContext requestContext, UpdateIFlowRequest request) {
        updateWorkspaceArtifact(requestContext, request.getPackageExternalId(), request.getId(), request.getName(),
            request.getComment(), request.getBundledModel());
    }

    /**
     * Deploys through the workspace API; returns the task id.
     */
    public String deployIFlow(RequestContext requestContext, String packageExternalId, String iflowExternalId, String iflowTechnicalName) {
        return deployWorkspaceArtifact(requestContext, packageExternalId, iflowExternalId, "iflows", iflowTechnicalName);
    }

    /**
     * Deploys the active version through the public API; returns the task id.
     */
    public String deployIFlowViaPublicApi(RequestContext requestContext, String iflowTechnicalName) {
        return deployDesigntimeArtifact(requestContext, "DeployIntegrationDesigntimeArtifact", iflowTechnicalName);
    }

    /**
     * The status of a deployment task: DEPLOYING, SUCCESS or FAIL.
     */
    public String checkDeploymentStatus(RequestContext requestContext, String taskId) {
        JsonNode answer = readODataEntity(executeGet(requestContext, String.format("%s/BuildAndDeployStatus(TaskId='%s')", API, encode(taskId))));
        return text(answer, "Status");
    }

    /**
     * The deployed (runtime) state of an integration flow; null when it is not deployed.
     */
    public DeployedArtifact getDeployedArtifactInfo(RequestContext requestContext, String iflowTechnicalName) {
        JsonNode node = readODataEntity(executeGet(requestContext, String.format("%s/IntegrationRuntimeArtifacts('%s')", API, encode(iflowTechnicalName))));
        if (text(node, "Id") == null) {
            return null;
        }
        String status = text(node, "Status");
        return DeployedArtifact.builder()
            .id(text(node, "Id"))
            .deployState("STARTED".equals(status) || "ERROR".equals(status) ? "DEPLOYED" : status)
            .semanticState(status)
            .build();
    }

    /**
     * Undeploys the integration flow, then deletes its design time artifact.
     */
    public void deleteAndUndeployIFlow(RequestContext requestContext, String iflowTechnicalName) {
        try {
            executeDelete(requestContext, String.format("%s/IntegrationRuntimeArtifacts('%s')", API, encode(iflowTechnicalName)));
        } catch (RuntimeException ex) {
            // not deployed
        }
        executeDelete(requestContext, String.format("%s/IntegrationDesigntimeArtifacts(Id='%s',Version='active')", API, encode(iflowTechnicalName)));
    }
}
