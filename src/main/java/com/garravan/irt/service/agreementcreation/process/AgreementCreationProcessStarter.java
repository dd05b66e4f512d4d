package com.garravan.irt.service.agreementcreation.process;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.agreementcreation.api.AgreementCreationProcessApi;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessStage;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts agreement creation processes (after the request, licence and agent checks), prepares
 * their post-synchronization and finishes them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementCreationProcessStarter implements AgreementCreationProcessApi {

    static final String AGREEMENT_CREATION_ROUTE = "seda:agreementCreationProcess?purgeWhenStopping=true";
    static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION =
        "seda:finishAgreementCreationProcessAfterPostSynchronization?purgeWhenStopping=true";

    private final AgentDao agentDao;
    private final LicenseService licenseService;
    private final RequestContextCreationService requestContextCreationService;
    private final AgreementCreationProcessManager agreementCreationProcessManager;
    private final ProducerTemplate producerTemplate;

    @Override
    public String runAgreementCreationProcess(AgreementCreationProcessRequest request) {
        log.debug("#runAgreementCreationProcess: request = {}", request);
        request.validate();
        licenseService.validateB2BLicenseEndDate(request.getOrganizationId());

        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId());
        if (agent == null) {
            throw new IllegalArgumentException(String.format("Cannot find agent with id %s", request.getAgentId()));
        }
        if (!agent.getPlatform().isCpi()) {
            throw new IllegalArgumentException(
                String.format("Agreements exist only on CPI agents, but agent %s has platform %s", request.getAgentId(), agent.getPlatform())
            );
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        String processId = UUID.randomUUID().toString();
        AgreementCreationProcessContext context = new AgreementCreationProcessContext(
            processId,
            request.getOrganizationId(),
            AgreementCreationProcessStage.CREATE_AGREEMENT,
            requestContext,
            request
        );
        agreementCreationProcessManager.registerAgreementCreationProcessContext(context);
        try {
            producerTemplate.sendBodyAndHeader(AGREEMENT_CREATION_ROUTE, context, "processId", processId);
        } catch (Exception ex) {
            finishAgreementCreationProcessIfRegistered(processId, "Failed to start the process: " + ex.getMessage());
            throw ex;
        }
        return processId;
    }

    /**
     * Moves the process to post-synchronization and builds the synchronization of the Trading
     * Partner Management objects of its agent.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(@Header("processId") String processId) {
        AgreementCreationProcessContext context = agreementCreationProcessManager.getAgreementCreationProcessContext(processId);
        context.setStage(AgreementCreationProcessStage.POST_SYNCHRONIZATION);
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(context.getRequest().getAgentId());
        synchronizationRequest.setOrganizationId(context.getOrganizationId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_PROCESS_ID.name(), processId
        );
        return synchronizationRequest;
    }

    public String fetchProcessId(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent event) {
        return (String) event.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_PROCESS_ID.name());
    }

    /**
     * Marks the process finished, with the error message when it failed; an unknown id is only
     * logged.
     */
    public void finishAgreementCreationProcessIfRegistered(
        @Header("processId") String processId,
        @Header("errorMessage") String errorMessage
    ) {
        try {
            AgreementCreationProcessContext context = agreementCreationProcessManager.getAgreementCreationProcessContext(processId);
            if (!context.isFinished()) {
                context.setStage(AgreementCreationProcessStage.FINISHED);
                context.finish(errorMessage);
            }
        } catch (ObjectNotFoundException ex) {
            log.warn("Agreement creation process {} is not registered: {}", processId, ex.getMessage());
        }
    }
}
