package com.garravan.irt.changetracking.iflowresourcemanagementprocess.execution;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Asks for a Cloud Integration synchronization of the iFlow of a renaming process; with a
 * destination, the SynchronizationFinishedEvent (carrying the process id) is sent there.
 */
@Service
@RequiredArgsConstructor
public class IFlowResourceSynchronizationRequester {

    public static final String PROCESS_ID_EVENT_HEADER = "IFLOW_RESOURCE_RENAMING_PROCESS_ID";

    private final ProducerTemplate producerTemplate;

    public void synchronizeIFlow(RenameIFlowResourceProcess process, String destination) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createCpiRequestByRegistryFilter(Set.of(RegistryType.CLOUD_INTEGRATION));
        synchronizationRequest.setAgentId(process.getAgentId());
        synchronizationRequest.setOrganizationId(process.getOrganizationId());
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.addTrackedObjectName(process.getIFlowName(), TrackedObjectType.CPI_IFLOW);
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(filter);
        if (destination != null) {
            Map<String, Object> eventHeaders = synchronizationRequest.getSynchronizationFinishedEventHeaders();
            eventHeaders.put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destination);
            eventHeaders.put(PROCESS_ID_EVENT_HEADER, process.getRequestId());
        }

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", process.getAgentId());
        headers.put("organizationId", process.getOrganizationId());
        headers.put("synchronizationRequest", synchronizationRequest);
        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, ExchangePattern.InOnly, null, headers
        );
    }
}
