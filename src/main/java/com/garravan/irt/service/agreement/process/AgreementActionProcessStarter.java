/*
 * Turns an agreement action request into a background process and returns its id at once, without
 * waiting for the work to finish. It checks the request, the organization's B2B license end date,
 * and that the agent exists and runs on a CPI platform. It then builds a request context and a
 * starting stage, wraps them in a process context under a fresh random UUID, registers that
 * context with the manager, and hands it either to the initial synchronization service or to a
 * SEDA queue. If registration or hand-off fails, the error is logged, the finalizer is asked to
 * close the process with the error text, and the original exception is rethrown.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.agreement.api.AgreementActionManagementProcessApi;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessStarter implements AgreementActionManagementProcessApi {

    private final AgentDao agentDao;
    private final ProducerTemplate producerTemplate;
    private final LicenseService licenseService;
    private final RequestContextCreationService requestContextCreationService;
    private final AgreementActionProcessManager agreementActionProcessManager;
    private final AgreementActionProcessSynchronizationService agreementActionProcessSynchronizationService;
    private final AgreementActionProcessFinalizer agreementActionProcessFinalizer;

    @Override
    public String runAgreementActionProcess(AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("#runAgreementActionProcess, agreementActionProcessRequest = {}", agreementActionProcessRequest);

        // These checks run before anything is registered, so a failure here reaches the caller
        // directly and needs no cleanup.
        agreementActionProcessRequest.validate();
        licenseService.validateB2BLicenseEndDate(agreementActionProcessRequest.getOrganizationId());

        Agent agent = agentDao.getByIdAndOrganizationId(agreementActionProcessRequest.getAgentId(), agreementActionProcessRequest.getOrganizationId());
        // A null agent and a non-CPI platform both become IllegalArgumentException, and the
        // message names the requested agent id.
        validateAgent(agent, agreementActionProcessRequest.getAgentId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        boolean skipInitialSynchronization = agreementActionProcessRequest.isSkipInitialSynchronization();

        // This is the same mapping the manager applies during registration. The manager overwrites
        // the stage, so the value computed here only seeds the constructor.
        AgreementActionProcessStage agreementActionProcessStage = switch (agreementActionProcessRequest.getAgreementAction()) {
            case ACTIVATE -> skipInitialSynchronization ? AgreementActionProcessStage.ACTIVATE_AGREEMENT : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DEACTIVATE -> skipInitialSynchronization ? AgreementActionProcessStage.DEACTIVATE_AGREEMENT : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case UPDATE -> skipInitialSynchronization ? AgreementActionProcessStage.UPDATE_AGREEMENT : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DELETE -> skipInitialSynchronization ? AgreementActionProcessStage.DELETE_AGREEMENT : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
        };

        // A random UUID keeps concurrent processes from colliding in the manager's cache.
        String processId = UUID.randomUUID().toString();

        AgreementActionProcessContext agreementActionProcessContext = new AgreementActionProcessContext(
            processId,
            agreementActionProcessRequest.getOrganizationId(),
            agreementActionProcessStage,
            requestContext,
            agreementActionProcessRequest
        );

        return createAndStartAgreementActionProcess(agreementActionProcessContext);
    }

    private void validateAgent(Agent agent, String agentId) {
        if (agent == null) {
            throw new IllegalArgumentException(String.format("Cannot find agent with id %s", agentId));
        }
        if (!agent.getPlatform().isCpi()) {
            throw new IllegalArgumentException(
                String.format("Agreements exist only on CPI agents, but agent %s has platform %s", agentId, agent.getPlatform())
            );
        }
    }

    /**
     * Public, so a caller can pass in a context it has already built. The value returned is the
     * request id that the manager's lookup accepts.
     */
    public String createAndStartAgreementActionProcess(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#createAndStartAgreementActionProcess, agreementActionProcessContext = {}", agreementActionProcessContext);
        try {
            // The context must be registered before hand-off, so that asynchronous work and status
            // queries can find it in the cache.
            agreementActionProcessManager.registerAgreementActionProcessContextNewProcess(agreementActionProcessContext);
            startAgreementActionProcessAsynchronously(agreementActionProcessContext);
            return agreementActionProcessContext.getRequestId();
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredAgreementActivationProcess(ex, agreementActionProcessContext);
            // The original exception is rethrown, so the caller sees the real cause rather than
            // any finalizer error.
            throw ex;
        }
    }

    private void startAgreementActionProcessAsynchronously(AgreementActionProcessContext agreementActionProcessContext) {
        // Without the skip flag, control goes to the synchronization service and the queue is not
        // used. With the flag set, the process goes straight to the action stage on the queue.
        if (!agreementActionProcessContext.getRequest().isSkipInitialSynchronization()) {
            log.debug("start initial synchronization, requestId = {}", agreementActionProcessContext.getRequestId());
            agreementActionProcessSynchronizationService.startInitialSynchronization(agreementActionProcessContext);
            return;
        }
        // SEDA is Camel's in-memory queue, consumed on another thread. purgeWhenStopping=true
        // discards contexts still queued when the endpoint stops, so they are not processed.
        producerTemplate.sendBodyAndHeaders(
            "seda:agreementActionProcess?purgeWhenStopping=true",
            agreementActionProcessContext,
            prepareHeaders(agreementActionProcessContext)
        );
    }

    private void handleExceptionAndDeleteRegisteredAgreementActivationProcess(Exception ex, AgreementActionProcessContext agreementActionProcessContext) {
        String errorMessage = String.format(
            "Processing of AgreementActionProcessContext %s failed. Cause: %s", agreementActionProcessContext, ex.getMessage()
        );
        log.error(errorMessage, ex);

        try {
            // A failure while finishing the process is logged and swallowed, so it cannot replace
            // the exception the caller will receive.
            agreementActionProcessFinalizer.finishAgreementActionProcessIfRegistered(
                agreementActionProcessContext.getRequestId(),
                errorMessage
            );
        } catch (Exception finishProcessEx) {
            log.error(
                "Error occurred during agreement actions management process {}: {}",
                agreementActionProcessContext.getRequestId(),
                ExceptionUtils.getMessage(finishProcessEx),
                finishProcessEx
            );
        }
    }

    /**
     * Each message carries the process id, organization, batch flag (taken from
     * isUseBatchSqlSession), title and action as headers next to the context body.
     */
    private Map<String, Object> prepareHeaders(AgreementActionProcessContext context) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", context.getRequestId());
        headers.put("organizationId", context.getOrganizationId());
        headers.put("batchMode", context.getRequest().isUseBatchSqlSession());
        headers.put("processTitle", context.getProcessTitle());
        headers.put("agreementAction", context.getRequest().getAgreementAction());
        return headers;
    }
}
