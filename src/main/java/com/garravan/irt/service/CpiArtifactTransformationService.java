/*
 * Converts REST and SOAP API artifacts of a CPI tenant into integration flows, then asks for one
 * tracked-object synchronization for the whole batch. getRestAndSoapApis lists candidates by
 * querying the agent's integration packages and gathering each package's REST/SOAP API objects.
 * transformToIFlows takes a chosen list and, for each artifact, downloads its payload, rewrites it
 * into an iflow model, and creates or updates the iflow of the same technical name in the same
 * package, optionally deleting and undeploying the source. After the loop, the collected package
 * and iflow technical names are sent as a filter to a Camel route.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiRestAndSoapApiClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiArtifactTransformationService {

    private final AgentSearchService agentSearchService;

    private final RequestContextCreationService requestContextCreationService;

    private final IntegrationPackageClient integrationPackageClient;

    private final CpiRestAndSoapApiClient cpiRestAndSoapApiClient;

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    /**
     * Camel template used only to hand the synchronization request to the core synchronization
     * filtering route.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Builds one request context for the agent and reuses it for the package listing and for every
     * per-package API query; the result joins the per-package lists in package order and is empty
     * when no packages come back.
     */
    public List<CpiArtifact> getRestAndSoapApis(String agentId, String organizationId) {
        log.debug("#getRestAndSoapApis(String agentId, String organizationId): {}, {}", agentId, organizationId);

        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId, false);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(requestContext, null);

        List<CpiArtifact> cpiArtifacts = new ArrayList<>();
        for (IntegrationPackage integrationPackage : integrationPackages) {
            cpiArtifacts.addAll(
                cpiRestAndSoapApiClient.getRestAndSoapApiObjectsByPackage(
                    requestContext,
                    integrationPackage.getTechnicalName(),
                    integrationPackage.getDisplayedName(),
                    integrationPackage.getExternalId()
                )
            );
        }

        return cpiArtifacts;
    }

    /**
     * Every artifact in the list is transformed against the same request context, and
     * synchronization is requested once at the end rather than per artifact.
     */
    public void transformToIFlows(String agentId, List<CpiArtifact> cpiArtifacts, boolean deleteInitialArtifacts, String organizationId) {
        log.debug(
            "#transformToIFlows(String agentId, List<CpiArtifact> cpiArtifacts, boolean deleteInitialArtifacts, String organizationId): {}, {}, {}, {}",
            agentId,
            cpiArtifacts,
            deleteInitialArtifacts,
            organizationId
        );

        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId, false);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // Sets remove duplicates: five artifacts from two packages give two package names and five
        // iflow names, because each iflow keeps the source artifact's technical name.
        Set<String> packageTechnicalNames = new HashSet<>();
        Set<String> iflowTechnicalNames = new HashSet<>();

        for (CpiArtifact cpiArtifact : cpiArtifacts) {
            // Nothing here catches exceptions, so a failure on any artifact ends the loop and the
            // synchronization request is not sent for the artifacts already transformed.
            transformToIFlow(requestContext, cpiArtifact, deleteInitialArtifacts);
            packageTechnicalNames.add(cpiArtifact.getPackageTechnicalName());
            iflowTechnicalNames.add(cpiArtifact.getTechnicalName());
        }

        sendCttSynchronizationRequest(agentId, packageTechnicalNames, iflowTechnicalNames, organizationId);
    }

    /**
     * Performs download, conversion, upload and optional deletion for one artifact, in that order.
     */
    private void transformToIFlow(RequestContext requestContext, CpiArtifact cpiArtifact, boolean deleteInitialArtifacts) {

        byte[] payload = cpiRestAndSoapApiClient.downloadRestOrSoapApi(
            requestContext,
            cpiArtifact.getPackageExternalId(),
            cpiArtifact.getExternalId()
        );
        // The model is built from the source artifact's technical name and downloaded bytes and
        // then converted in place by the parser; its bundled model is what gets uploaded below.
        IFlowModel iFlowModel = IFlowModel.create(cpiArtifact.getTechnicalName(), payload);
        IFlowModelParser.transformRestOrSoapApiToIFlow(iFlowModel);

        // Fetches all iflows of the artifact's package and takes the first whose technical name
        // matches exactly, so running the transformation again for the same artifact updates that
        // iflow instead of creating another.
        CpiArtifact iflow = cpiIntegrationFlowClient
            .getIFlowsByPackage(requestContext, cpiArtifact.getPackageTechnicalName(), cpiArtifact.getPackageName(), cpiArtifact.getPackageExternalId())
            .stream().filter(iflowInThePackage -> cpiArtifact.getTechnicalName().equals(iflowInThePackage.getTechnicalName()))
            .findFirst()
            .orElse(null);

        // Update targets the existing iflow by its external id, while create passes the source
        // technical name as the id; all other fields are copied from the source artifact in both
        // branches.
        if (iflow != null) {
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest
                .builder()
                .id(iflow.getExternalId())
                .name(cpiArtifact.getDisplayedName())
                .description(cpiArtifact.getDescription())
                .packageExternalId(cpiArtifact.getPackageExternalId())
                .packageTechnicalName(cpiArtifact.getPackageTechnicalName())
                .bundledModel(iFlowModel.getBundledModel())
                .build();
            cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);
        } else {
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest
                .builder()
                .id(cpiArtifact.getTechnicalName())
                .name(cpiArtifact.getDisplayedName())
                .description(cpiArtifact.getDescription())
                .packageExternalId(cpiArtifact.getPackageExternalId())
                .packageTechnicalName(cpiArtifact.getPackageTechnicalName())
                .bundledModel(iFlowModel.getBundledModel())
                .build();
            cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
        }

        // Deletion only runs after the create or update call has returned, so a failed upload
        // leaves the source artifact in place.
        if (deleteInitialArtifacts) {
            cpiRestAndSoapApiClient.deleteAndUndeployRestOrSoapApi(
                cpiArtifact.getPackageExternalId(),
                cpiArtifact.getExternalId(),
                cpiArtifact.getTechnicalName(),
                requestContext
            );
        }
    }

    private void sendCttSynchronizationRequest(String cpiAgentId, Set<String> packageTechnicalNames, Set<String> iflowTechnicalNames, String organizationId) {
        // The request is limited to the cloud integration registry and this agent; the filter
        // built below narrows it further to the touched packages and iflows.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createCpiRequestByRegistryFilter(Set.of(RegistryType.CLOUD_INTEGRATION));
        synchronizationRequest.setAgentId(cpiAgentId);

        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevSystem = new CpiTrackedObjectsSynchronizationFilter();
        for (String packageTechnicalName : packageTechnicalNames) {
            // Package names are registered as PACKAGE and iflow names as CPI_IFLOW, so the same
            // name in both sets is tracked once per type.
            cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(packageTechnicalName, TrackedObjectType.PACKAGE);
        }
        for (String iflowTechnicalName : iflowTechnicalNames) {
            cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(iflowTechnicalName, TrackedObjectType.CPI_IFLOW);
        }

        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilterForPrevSystem);

        // The route receives everything through these headers, including the whole request object.
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", synchronizationRequest.getAgentId());
        headers.put("organizationId", organizationId);
        headers.put("synchronizationRequest", synchronizationRequest);

        // The message body is null, since all the data the route needs travels in the headers.
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, null, headers);
    }
}
