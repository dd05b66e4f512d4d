package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.changetracking.CpiEndpointService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectVersionWriter;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The CPI endpoints stage of a synchronization run: an iFlow that calls another iFlow of the agent
 * through a ProcessDirect receiver (its address is the other iFlow's ProcessDirect sender address)
 * is linked to it as its parent.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiEndpointSynchronizationService {

    private static final String PROCESS_DIRECT_COMPONENT_TYPE = "ProcessDirect";

    private final CpiEndpointService cpiEndpointService;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectVersionWriter trackedObjectVersionWriter;

    public void synchronizeCpiEndpoints(@Header("agent") Agent agent) {
        if (agent.getPlatform() != Platform.CPI) {
            return;
        }
        boolean batchMode = false;
        Map<String, TrackedObject> senderUrlToIflow = cpiEndpointService.getProcessDirectSenderUrlToIflowMap(agent, batchMode);
        if (senderUrlToIflow.isEmpty()) {
            return;
        }
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            TrackedObjectType.CPI_IFLOW, null, agent.getId(), agent.getOrganizationId()
        );
        searchCriteria.setIsDeleted(false);
        int linksCount = 0;
        for (TrackedObject callingIflow : trackedObjectDao.searchByCriteria(searchCriteria, batchMode)) {
            List<ReceiverMetadata> receivers = callingIflow.getDeserializedAdditionalData().getReceiverMetadataList();
            if (receivers == null) {
                continue;
            }
            for (ReceiverMetadata receiver : receivers) {
                if (!StringUtils.equalsIgnoreCase(PROCESS_DIRECT_COMPONENT_TYPE, receiver.getComponentType()) || StringUtils.isBlank(receiver.getUrl())) {
                    continue;
                }
                TrackedObject calledIflow = senderUrlToIflow.get(receiver.getUrl());
                if (calledIflow != null && !calledIflow.getId().equals(callingIflow.getId())) {
                    trackedObjectVersionWriter.addLinkIfNotExists(callingIflow.getId(), calledIflow.getId(), batchMode);
                    linksCount++;
                }
            }
        }
        log.debug("{} ProcessDirect links checked for agent {}", linksCount, agent.getSystemId());
    }
}
