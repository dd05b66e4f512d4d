package com.garravan.irt.cpi.integration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Uploads an iFlow bundle into a package of the Cloud Integration tenant of an agent: updates the
 * iFlow when the package has it, creates it otherwise.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIFlowUploader {

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;
    private final RequestContextCreationService requestContextCreationService;

    public void createOrUpdateIflow(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String iflowTechnicalName,
        String iflowName,
        String iflowDescription,
        byte[] bundledModel
    ) {
        log.debug("#createOrUpdateIflow: package = {}, iflow = {}", packageTechnicalName, iflowTechnicalName);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        CpiIntegrationObjectData existingIFlow = cpiIntegrationObjectDataRuntimeLoader.getCpiIFlow(
            agent,
            packageTechnicalName,
            packageDisplayedName,
            packageExternalId,
            iflowTechnicalName
        );
        if (existingIFlow != null) {
            cpiIntegrationFlowClient.updateArtifact(requestContext, UpdateIFlowRequest.builder()
                .id(existingIFlow.getExternalId())
                .name(iflowName)
                .description(iflowDescription)
                .packageExternalId(packageExternalId)
                .packageTechnicalName(packageTechnicalName)
                .bundledModel(bundledModel)
                .build());
        } else {
            cpiIntegrationFlowClient.createIFlow(requestContext, CreateIFlowRequest.builder()
                .id(iflowTechnicalName)
                .name(iflowName)
                .description(iflowDescription)
                .packageExternalId(packageExternalId)
                .packageTechnicalName(packageTechnicalName)
                .bundledModel(bundledModel)
                .build());
        }
    }
}
