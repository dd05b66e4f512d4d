package com.garravan.irt.changetracking.distributionconfig;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfigurationParameterData;
import com.garravan.irt.common.model.ctt.CpiIFlowMetaData;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.cpi.integration.CpiIFlowUploader;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Copies the source iFlow of a distribution configuration to its target iFlows on the Cloud
 * Integration tenant: the source bundle renamed to each target, created or updated in the target's
 * package, its externalized parameters set to the target's values, deployed when the configuration
 * says so; the targets are synchronized afterwards.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIFlowDistributionTargetsUpdater {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIFlowUploader cpiIFlowUploader;
    private final ProducerTemplate producerTemplate;

    public void updateTargetIFlows(Agent agent, CpiIFlowDistributionConfig config, List<CpiIFlowMetaData> targets,
                                   UpdateTargetIFlowsFromDistributionConfigurationResult result) {
        try {
            String sourceIFlowName = config.getSourceIFlowTechnicalName();
            TrackedObject sourceIFlow = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                sourceIFlowName, TrackedObjectType.CPI_IFLOW, agent.getId(), agent.getOrganizationId()
            );
            if (sourceIFlow == null) {
                throw new ApplicationException(String.format("Can't find source iFlow '%s'", sourceIFlowName));
            }
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            byte[] sourceBundledModel = cpiIntegrationFlowClient.downloadIFlow(
                requestContext, sourceIFlow.getDeserializedAdditionalData().getPackageExternalId(), sourceIFlow.getExternalId()
            );
            Map<String, String> parameterToDataType = new HashMap<>();
            cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContext, sourceIFlowName)
                .forEach(configuration -> parameterToDataType.put(configuration.parameterKey(), configuration.dataType()));
            result.logProgress(String.format("Source iFlow '%s' is downloaded", sourceIFlowName));

            for (CpiIFlowMetaData target : targets) {
                updateTargetIFlow(agent, requestContext, config, sourceIFlowName, sourceBundledModel, parameterToDataType, target, result);
                result.syncResult();
            }

            if (!result.getUpdatedIFlows().isEmpty()) {
                requestSynchronization(agent, result.getUpdatedIFlows());
                result.logProgress("Synchronization of the updated target iFlows is requested");
            }
            result.setStatus(result.getTargetIflowUploadErrorsMap().isEmpty() && result.getTargetIflowDeploymentErrorsMap().isEmpty()
                ? UpdateTargetIFlowsFromDistributionConfigurationResult.Status.FINISHED_SUCCESSFULLY
                : UpdateTargetIFlowsFromDistributionConfigurationResult.Status.FINISHED_WITH_ERRORS);
            result.logProgress(String.format("Finished: %d target iFlows updated, %d failed",
                result.getUpdatedIFlows().size(), result.getTargetIflowUploadErrorsMap().size()));
        } catch (Exception ex) {
            log.error("Update of target iFlows {} failed", result.getRequestId(), ex);
            result.setStatus(UpdateTargetIFlowsFromDistributionConfigurationResult.Status.FAILED);
            result.setErrorMessage(ex.getMessage());
            result.logProgress(Level.ERROR, "Update of target iFlows failed: " + ex.getMessage());
        }
        result.syncResult();
    }

    private void updateTargetIFlow(Agent agent, RequestContext requestContext, CpiIFlowDistributionConfig config, String sourceIFlowName,
                                   byte[] sourceBundledModel, Map<String, String> parameterToDataType, CpiIFlowMetaData target,
                                   UpdateTargetIFlowsFromDistributionConfigurationResult result) {
        String targetName = target.getTechnicalName();
        try {
            IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
                requestContext, target.getPackageTechnicalName(), true
            );
            IFlowModel iFlowModel = IFlowModel.create(sourceIFlowName, sourceBundledModel);
            String displayedName = StringUtils.defaultIfBlank(target.getDisplayedName(), targetName);
            iFlowModel.rename(targetName, displayedName);
            cpiIFlowUploader.createOrUpdateIflow(
                agent,
                integrationPackage.getTechnicalName(),
                StringUtils.defaultIfBlank(integrationPackage.getDisplayedName(), integrationPackage.getName()),
                integrationPackage.getExternalId(),
                targetName,
                displayedName,
                String.format("Copy of %s distributed by its distribution configuration", sourceIFlowName),
                iFlowModel.getBundledModel()
            );
            List<CpiExternalConfiguration> configurations = new ArrayList<>();
            for (CpiIFlowDistributionConfigurationParameterData parameter : config.getDistributionConfigurationParameters()) {
                String value = parameter.getTechnicalNameToValue().getOrDefault(targetName, parameter.getSourceValue());
                configurations.add(new CpiExternalConfiguration(parameter.getParameterName(), value, parameterToDataType.get(parameter.getParameterName()), null));
            }
            cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(requestContext, targetName, configurations);
            result.getUpdatedIFlows().add(targetName);
            result.logProgress(String.format("Target iFlow '%s' is uploaded with %d parameters", targetName, configurations.size()));
        } catch (Exception ex) {
            log.warn("Couldn't update target iFlow {}", targetName, ex);
            result.getTargetIflowUploadErrorsMap().put(targetName, ex.getMessage());
            result.logProgress(Level.ERROR, String.format("Target iFlow '%s' is not updated: %s", targetName, ex.getMessage()));
            return;
        }
        if (config.isDeployUploadedObjects()) {
            try {
                cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, targetName);
                result.getDeployedIFlows().add(targetName);
                result.logProgress(String.format("Deployment of target iFlow '%s' is started", targetName));
            } catch (Exception ex) {
                log.warn("Couldn't deploy target iFlow {}", targetName, ex);
                result.getTargetIflowDeploymentErrorsMap().put(targetName, ex.getMessage());
                result.logProgress(Level.ERROR, String.format("Target iFlow '%s' is not deployed: %s", targetName, ex.getMessage()));
            }
        }
    }

    private void requestSynchronization(Agent agent, List<String> iFlowNames) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createCpiRequestByRegistryFilter(Set.of(RegistryType.CLOUD_INTEGRATION));
        synchronizationRequest.setAgentId(agent.getId());
        synchronizationRequest.setOrganizationId(agent.getOrganizationId());
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        iFlowNames.forEach(iFlowName -> filter.addTrackedObjectName(iFlowName, TrackedObjectType.CPI_IFLOW));
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(filter);

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agent.getId());
        headers.put("organizationId", agent.getOrganizationId());
        headers.put("synchronizationRequest", synchronizationRequest);
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, ExchangePattern.InOnly, null, headers);
    }
}
