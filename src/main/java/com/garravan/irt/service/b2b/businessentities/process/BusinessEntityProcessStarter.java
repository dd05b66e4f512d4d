/*
 * Starts business entity processes for create, delete and communications requests and returns
 * their process id at once, while the work runs on the asynchronous routes. Each start validates
 * the request, checks the organization's B2B licence, loads the agent within the organization and
 * checks its B2B functions. It then builds a request context, registers a new process context
 * under a random UUID, and sends that context with headers to the matching route.
 */
package com.garravan.irt.service.b2b.businessentities.process;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.b2b.businessentities.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessStage;
import com.garravan.irt.service.b2b.businessentities.domain.CreateCommunicationsProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.DeleteBusinessEntityProcessContext;
import com.garravan.irt.util.TpmUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

import static com.garravan.irt.service.b2b.businessentities.process.BusinessEntityProcessPipeline.BUSINESS_ENTITY_CREATION_ROUTE;
import static com.garravan.irt.service.b2b.businessentities.process.BusinessEntityProcessPipeline.BUSINESS_ENTITY_DELETION_ROUTE;
import static com.garravan.irt.service.b2b.businessentities.process.BusinessEntityProcessPipeline.COMMUNICATIONS_CREATION_ROUTE;

@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityProcessStarter implements BusinessEntityProcessApi {

    private final AgentSearchService agentSearchService;
    private final BusinessEntityProcessManager businessEntityProcessManager;
    private final LicenseService licenseService;
    private final RequestContextCreationService requestContextCreationService;
    private final ProducerTemplate producerTemplate;

    /**
     * Starts creation of a business entity
     *
     * @param request - an object that holds parameters related to business entity creation
     * @return {@link String} - process id
     */
    @Override
    public String createBusinessEntity(CreateBusinessEntityWithComponentsRequest request) {
        // Request validation runs before the licence check, so a malformed request fails without
        // the licence being checked.
        request.validate();
        licenseService.validateB2BLicenseEndDate(request.getOrganizationId());
        // The licence check happens only here; createBusinessEntityAfterLicenceCheck does not
        // repeat it.
        return createBusinessEntityAfterLicenceCheck(request);
    }

    /**
     * The creation of a business entity after its licence check: the agent's checks, then its
     * process registered and sent to the creation route.
     *
     * @return {@link String} - process id
     */
    public String createBusinessEntityAfterLicenceCheck(CreateBusinessEntityWithComponentsRequest request) {
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(
                request.getAgentId(), request.getOrganizationId()
        );
        // The agent checks run before any process id exists, so a failing check throws to the
        // caller and nothing is registered or sent.
        TpmUtils.validateEnableB2bFunctions(agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // The random UUID becomes the context's request id, the manager's cache key and the
        // processId header, which ties the route's exchange to the registered process.
        String processId = UUID.randomUUID().toString();
        BusinessEntityProcessContext businessEntityProcessContext = new BusinessEntityProcessContext(
                processId, request.getOrganizationId(), BusinessEntityProcessStage.CREATE_BUSINESS_ENTITY, requestContext, request
        );
        // Registration comes before sending, so the context is already in the manager when the
        // route starts and when the caller asks for it by the returned id.
        businessEntityProcessManager.registerBusinessEntityProcessAbstractContext(businessEntityProcessContext);
        Map<String, Object> headers = prepareHeaders(businessEntityProcessContext);
        // The context is the message body, so route beans such as provisionKvmRecords receive it
        // as their argument. The SEDA send returns once the message is queued, so the id is
        // returned while processing goes on.
        producerTemplate.sendBodyAndHeaders(BUSINESS_ENTITY_CREATION_ROUTE, businessEntityProcessContext, headers);
        return processId;
    }

    /**
     * Starts deletion of a business entity
     *
     * @param request - an object that holds parameters related to business entity deletion
     * @return {@link String} - process id
     */
    @Override
    public String deleteBusinessEntity(DeleteBusinessEntityRequest request) {
        // Deletion follows the same sequence as creation, with its own context type, stage and
        // route, but has no entry point that skips the licence check.
        request.validate();
        licenseService.validateB2BLicenseEndDate(request.getOrganizationId());
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(
                request.getAgentId(), request.getOrganizationId()
        );
        TpmUtils.validateEnableB2bFunctions(agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String processId = UUID.randomUUID().toString();
        DeleteBusinessEntityProcessContext businessEntityProcessContext = new DeleteBusinessEntityProcessContext(
                processId, request.getOrganizationId(), BusinessEntityProcessStage.DELETE_BUSINESS_ENTITY, requestContext, request
        );
        businessEntityProcessManager.registerBusinessEntityProcessAbstractContext(businessEntityProcessContext);
        Map<String, Object> headers = prepareHeaders(businessEntityProcessContext);
        producerTemplate.sendBodyAndHeaders(BUSINESS_ENTITY_DELETION_ROUTE, businessEntityProcessContext, headers);
        return processId;
    }

    /**
     * Same sequence as the other starts, with a communications context, the CREATE_COMMUNICATIONS
     * stage and the communications route.
     */
    @Override
    public String createCommunications(CreateCommunicationsBusinessEntityRequest request) {
        request.validate();
        licenseService.validateB2BLicenseEndDate(request.getOrganizationId());
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(
                request.getAgentId(), request.getOrganizationId()
        );
        TpmUtils.validateEnableB2bFunctions(agent);
        com.garravan.integration.common.entity.RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String processId = UUID.randomUUID().toString();
        CreateCommunicationsProcessContext context = new CreateCommunicationsProcessContext(
                processId, request.getOrganizationId(), BusinessEntityProcessStage.CREATE_COMMUNICATIONS, requestContext, request
        );
        businessEntityProcessManager.registerBusinessEntityProcessAbstractContext(context);
        Map<String, Object> headers = prepareHeaders(context);
        producerTemplate.sendBodyAndHeaders(COMMUNICATIONS_CREATION_ROUTE, context, headers);
        return processId;
    }

    /**
     * processId is set to the context's request id, the key it was registered under, so the header
     * and the cache key agree. batchMode comes from the request's batch SQL session flag.
     */
    private Map<String, Object> prepareHeaders(AbstractBusinessEntityProcessContext processContext) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", processContext.getRequestId());
        headers.put("organizationId", processContext.getOrganizationId());
        headers.put("batchMode", processContext.getRequest().isUseBatchSqlSession());
        headers.put("processTitle", processContext.getProcessTitle());
        return headers;
    }
}
