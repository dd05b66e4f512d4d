package com.garravan.irt.changetracking.apiproxypoliciesupdate;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.changetracking.apiproxypoliciesupdate.dto.UpdateGarravanPoliciesRequest;
import com.garravan.irt.changetracking.apiproxypoliciesupdate.dto.UpdateGarravanPoliciesResult;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.slf4j.event.Level;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Adds (or resets) and removes the Garravan error handling policies of API proxies: each proxy is
 * downloaded from API Management, its Garravan error handling policies are stripped, added again
 * from the templates under apimgmt/garravan-error-handling when asked to, and the proxy is
 * imported back.
 */
@Slf4j
@Service("apiProxyGarravanPoliciesService")
@RequiredArgsConstructor
public class ApiProxyGarravanPoliciesService {

    private static final String TEMPLATES_FOLDER = "apimgmt/garravan-error-handling/";

    private final AgentSearchService agentSearchService;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final ApiProxyObjectClient apiProxyObjectClient;
    private final ApiProxyImportClient apiProxyImportClient;

    /**
     * Stores the result of a newly started update, so that it can be read right after the start.
     */
    public void registerResult(
        @Body UpdateGarravanPoliciesRequest request,
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId
    ) {
        UpdateGarravanPoliciesResult result = new UpdateGarravanPoliciesResult(requestId, organizationId);
        result.setInitialRequest(request);
        result.logProgress(String.format("%s of Garravan error handling policies on %d API proxies is started",
            UpdateGarravanPoliciesRequest.Action.ADD_OR_RESET.equals(request.getAction()) ? "Adding/resetting" : "Removing",
            request.getApiProxyTrackedObjectIds().size()));
        result.syncResult();
    }

    public void updateGarravanPolicies(
        @Body UpdateGarravanPoliciesRequest request,
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId
    ) {
        UpdateGarravanPoliciesResult result = new UpdateGarravanPoliciesResult(requestId, organizationId);
        result.setInitialRequest(request);
        try {
            Agent agent = agentSearchService.getAgentByIdAndOrganizationId(request.getAgentId(), organizationId);
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            List<TrackedObject> apiProxies = trackedObjectSearchService.getTrackedObjectsByIds(
                agent.getId(), List.of(RegistryType.API_MANAGEMENT), request.getApiProxyTrackedObjectIds(), organizationId
            ).stream().filter(trackedObject -> TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())).toList();
            if (apiProxies.size() < request.getApiProxyTrackedObjectIds().size()) {
                result.logProgress(Level.WARN, String.format("%d of the requested objects are not found or are not API proxies",
                    request.getApiProxyTrackedObjectIds().size() - apiProxies.size()));
            }
            for (TrackedObject apiProxy : apiProxies) {
                updateApiProxy(apiProxy.getName(), request.getAction(), requestContext, result);
                result.syncResult();
            }
            result.setStatus(result.getApiProxyNameToErrorMessage().isEmpty()
                ? UpdateGarravanPoliciesResult.Status.FINISHED_SUCCESSFULLY
                : UpdateGarravanPoliciesResult.Status.FINISHED_WITH_ERRORS);
            result.logProgress(String.format("Finished: %d API proxies updated, %d failed",
                result.getUpdatedApiProxies().size(), result.getApiProxyNameToErrorMessage().size()));
        } catch (Exception ex) {
            log.error("Update of Garravan policies {} failed", requestId, ex);
            result.setStatus(UpdateGarravanPoliciesResult.Status.FAILED);
            result.setErrorMessage(ex.getMessage());
            result.logProgress(Level.ERROR, "Update failed: " + ex.getMessage());
        }
        result.syncResult();
    }

    private void updateApiProxy(String apiProxyName, UpdateGarravanPoliciesRequest.Action action, RequestContext requestContext,
                                UpdateGarravanPoliciesResult result) {
        try {
            byte[] archive = apiProxyObjectClient.downloadApiProxy(requestContext, apiProxyName);
            ApiProxyModel apiProxyModel = ApiProxyModel.create(apiProxyName, archive);
            apiProxyModel.deleteGarravanErrorHandlingPolicies();
            if (UpdateGarravanPoliciesRequest.Action.ADD_OR_RESET.equals(action)) {
                apiProxyModel.addGarravanPolicies(
                    template("GarravanErrorLog.js"),
                    template("GarravanErrorLog.xml"),
                    template("GarravanLogErrorKVM.xml"),
                    template("GarravanProxyErrorKVM.xml")
                );
            }
            apiProxyImportClient.importApiProxy(requestContext, apiProxyModel.getBundledModel());
            result.getUpdatedApiProxies().add(apiProxyName);
            result.logProgress(String.format("API proxy '%s' is updated", apiProxyName));
        } catch (Exception ex) {
            log.warn("Couldn't update Garravan policies of API proxy {}", apiProxyName, ex);
            result.getApiProxyNameToErrorMessage().put(apiProxyName, ex.getMessage());
            result.logProgress(Level.ERROR, String.format("API proxy '%s' is not updated: %s", apiProxyName, ex.getMessage()));
        }
    }

    private static Resource template(String fileName) {
        return new ClassPathResource(TEMPLATES_FOLDER + fileName);
    }
}
