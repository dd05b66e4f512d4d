package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Synchronizes the target agents of transport processes whose target items need it before the
 * processes run, and hands the processes on to execution when the synchronization has finished.
 */
@Slf4j
@Service("transportProcessSynchronizationService")
@RequiredArgsConstructor
public class TransportProcessSynchronizationService {

    static final String AFTER_INITIAL_SYNCHRONIZATION_ENDPOINT = "seda:executeTransportProcessesAfterInitialSynchronization";
    static final String TRANSPORT_PROCESSES_HEADER = "transportProcesses";
    static final String BATCH_MODE_HEADER = "batchMode";

    private final ProducerTemplate producerTemplate;
    private final TransportProcessFinalizer transportProcessFinalizer;

    /**
     * Starts one synchronization per target agent that has transport items in status
     * SYNCHRONIZATION_REQUIRED and returns the started requests; an empty list means no
     * synchronization is needed and the caller goes on at once.
     */
    public List<CttSynchronizationRequest> startInitialSynchronization(List<TransportProcess> transportProcesses, AbstractProcessRequest request) {
        Map<String, List<TransportProcess>> targetAgentIdToProcesses = new LinkedHashMap<>();
        for (TransportProcess transportProcess : transportProcesses) {
            StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
            boolean synchronizationRequired = startTransportProcessRequest.getTargetTransportItems()
                .stream()
                .anyMatch(TransportItem::isRequireSynchronization);
            if (synchronizationRequired) {
                targetAgentIdToProcesses
                    .computeIfAbsent(startTransportProcessRequest.getTargetLandscapeItem().getAgentId(), agentId -> new ArrayList<>())
                    .add(transportProcess);
            }
        }
        if (targetAgentIdToProcesses.isEmpty()) {
            return new ArrayList<>();
        }

        // Each synchronization carries the processes that wait for its agent, so they go on as
        // soon as their own target is synchronized.
        List<CttSynchronizationRequest> synchronizationRequests = new ArrayList<>();
        targetAgentIdToProcesses.forEach((agentId, processesOfAgent) -> {
            CttSynchronizationRequest synchronizationRequest = new CttSynchronizationRequest();
            synchronizationRequest.setAgentId(agentId);
            synchronizationRequest.setOrganizationId(request.getOrganizationId());
            Map<String, Object> eventHeaders = synchronizationRequest.getSynchronizationFinishedEventHeaders();
            eventHeaders.put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), AFTER_INITIAL_SYNCHRONIZATION_ENDPOINT);
            eventHeaders.put(TRANSPORT_PROCESSES_HEADER, new ArrayList<>(processesOfAgent));
            eventHeaders.put(BATCH_MODE_HEADER, request.isUseBatchSqlSession());

            processesOfAgent.forEach(transportProcess -> {
                transportProcess.setStage(TransportProcessStage.INITIAL_SYNCHRONIZATION_IN_PROGRESS);
                transportProcess.logProgress("Synchronization of the target system started before the transport");
                transportProcess.syncResult();
            });

            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", agentId);
            headers.put("organizationId", request.getOrganizationId());
            headers.put("synchronizationRequest", synchronizationRequest);
            producerTemplate.sendBodyAndHeaders(
                Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, ExchangePattern.InOnly, null, headers
            );
            synchronizationRequests.add(synchronizationRequest);
        });
        return synchronizationRequests;
    }

    /**
     * Consumer of the synchronization finished event: runs the waiting processes, or finishes them
     * with an error when the synchronization failed.
     */
    @SuppressWarnings("unchecked")
    public void continueAfterInitialSynchronization(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        Map<String, Object> eventHeaders = synchronizationFinishedEvent.getEventHeaders();
        List<TransportProcess> transportProcesses = (List<TransportProcess>) eventHeaders.get(TRANSPORT_PROCESSES_HEADER);
        if (transportProcesses == null || transportProcesses.isEmpty()) {
            return;
        }
        if (synchronizationFinishedEvent.isSynchronizationFailed()) {
            String errorMessage = String.format(
                "Synchronization %s of the target system failed, the transport wasn't started",
                synchronizationFinishedEvent.getSynchronizationId()
            );
            transportProcesses.forEach(transportProcess ->
                transportProcessFinalizer.finishTransportProcess(transportProcess, errorMessage)
            );
            return;
        }
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", synchronizationFinishedEvent.getOrganizationId());
        headers.put("batchMode", Boolean.TRUE.equals(eventHeaders.get(BATCH_MODE_HEADER)));
        producerTemplate.sendBodyAndHeaders(
            TransportProcessExecutionRouter.EXECUTE_TRANSPORT_PROCESSES_ENDPOINT, ExchangePattern.InOnly, transportProcesses, headers
        );
    }
}
