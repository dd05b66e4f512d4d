package com.garravan.irt.changetracking;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The endpoints (sender and receiver addresses) of the Cloud Integration iFlows of an agent, used
 * to link the objects that call each other through them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiEndpointService {

    private static final String PROCESS_DIRECT_COMPONENT_TYPE = "ProcessDirect";

    private final TrackedObjectDao trackedObjectDao;

    /**
     * The ProcessDirect addresses the agent's latest, not deleted iFlows listen on, each with its
     * iFlow. An address used by two iFlows keeps the first.
     */
    public Map<String, TrackedObject> getProcessDirectSenderUrlToIflowMap(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            TrackedObjectType.CPI_IFLOW, null, agent.getId(), agent.getOrganizationId()
        );
        searchCriteria.setIsDeleted(false);
        List<TrackedObject> iflows = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
        Map<String, TrackedObject> senderUrlToIflow = new HashMap<>();
        for (TrackedObject iflow : iflows) {
            List<SenderMetadata> senderMetadataList = iflow.getDeserializedAdditionalData().getSenderMetadataList();
            if (senderMetadataList == null) {
                continue;
            }
            for (SenderMetadata senderMetadata : senderMetadataList) {
                if (StringUtils.equalsAnyIgnoreCase(PROCESS_DIRECT_COMPONENT_TYPE, senderMetadata.getComponentType(), senderMetadata.getInitialComponentType())
                    && StringUtils.isNotBlank(senderMetadata.getUrl())) {
                    senderUrlToIflow.putIfAbsent(senderMetadata.getUrl(), iflow);
                }
            }
        }
        return senderUrlToIflow;
    }
}
