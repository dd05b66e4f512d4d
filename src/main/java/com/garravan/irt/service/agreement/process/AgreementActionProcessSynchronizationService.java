package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Synchronizes the agreements of an agreement action process with the Trading Partner Management
 * of the agent: before the action (unless skipped), so it works on their current state, and after
 * it, so the tracked objects show the result.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessSynchronizationService {

    static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION =
        "seda:agreementActionProcessAfterInitialSynchronization?purgeWhenStopping=true";
    static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION =
        "seda:finishAgreementActionProcessAfterPostSynchronization?purgeWhenStopping=true";

    private final AgreementActionProcessManager agreementActionProcessManager;
    private final ProducerTemplate producerTemplate;

    /**
     * Sends the synchronization of the process's agreements; when it finishes, the action is run
     * by AgreementActionProcessPipeline.
     */
    public void startInitialSynchronization(AgreementActionProcessContext context) {
        log.debug("#startInitialSynchronization: requestId = {}", context.getRequestId());
        context.setStage(AgreementActionProcessStage.INITIAL_SYNCHRONIZATION);
        context.logProgress("Synchronizing the agreements before the action");
        CttSynchronizationRequest synchronizationRequest = buildSynchronizationRequest(
            context,
            DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
        );
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", synchronizationRequest.getAgentId());
        headers.put("synchronizationRequest", synchronizationRequest);
        headers.put("processId", context.getRequestId());
        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
            synchronizationRequest,
            headers
        );
    }

    /**
     * Moves the process to its post-synchronization stage and builds the synchronization request
     * of its agreements.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(@Header("processId") String processId) {
        log.debug("#preparePostSynchronizationRequest: processId = {}", processId);
        AgreementActionProcessContext context = agreementActionProcessManager.getAgreementActionProcessContext(processId);
        context.setStage(AgreementActionProcessStage.POST_SYNCHRONIZATION);
        context.logProgress("Synchronizing the agreements after the action");
        return buildSynchronizationRequest(context, DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION);
    }

    /**
     * Reads the process id back from the finished synchronization event.
     */
    public String fetchProcessId(
        @Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        return (String) synchronizationFinishedEvent.getEventHeaders()
            .get(SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_PROCESS_ID.name());
    }

    /**
     * After the initial synchronization: moves the process to the stage of its action and returns
     * its context, the body of the action route.
     */
    public AgreementActionProcessContext prepareAgreementAction(@Header("processId") String processId) {
        AgreementActionProcessContext context = agreementActionProcessManager.getAgreementActionProcessContext(processId);
        context.setStage(context.getActionStage());
        return context;
    }

    private CttSynchronizationRequest buildSynchronizationRequest(AgreementActionProcessContext context, String destination) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(context.getRequest().getAgentId());
        synchronizationRequest.setOrganizationId(context.getOrganizationId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destination
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_PROCESS_ID.name(), context.getRequestId()
        );
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        if (context.getRequest().getAgreementIds() != null) {
            context.getRequest().getAgreementIds().stream()
                .filter(StringUtils::isNotBlank)
                .forEach(agreementId -> filter.addTrackedObjectName(agreementId, TrackedObjectType.CLOUD_AGREEMENT));
        }
        if (filter.hasAnyCloudTpmObjects()) {
            synchronizationRequest.setTrackedObjectsSynchronizationFilter(filter);
        }
        return synchronizationRequest;
    }
}
