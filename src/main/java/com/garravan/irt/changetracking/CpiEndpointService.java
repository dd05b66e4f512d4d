package com.garravan.irt.changetracking;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    private final TrackedObjectSearchService trackedObjectSearchService;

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

    /**
     * The iFlows linked to the latest version of an iFlow group through ProcessDirect addresses:
     * those whose receivers call an address the iFlow listens on, and those listening on an address
     * its receivers call.
     */
    public CpiEndpointsLinkingData findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId) {
        CpiEndpointsLinkingData linkingData = new CpiEndpointsLinkingData();
        TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(groupId, organizationId, false);
        if (trackedObject == null || !TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
            return linkingData;
        }
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            TrackedObjectType.CPI_IFLOW, null, trackedObject.getAgentId(), organizationId
        );
        searchCriteria.setIsDeleted(false);
        List<TrackedObject> iflows = trackedObjectDao.searchByCriteria(searchCriteria, false);
        Set<String> listenedUrls = getProcessDirectSenderUrls(trackedObject);
        Set<String> calledUrls = getProcessDirectReceiverUrls(trackedObject);
        for (TrackedObject iflow : iflows) {
            if (iflow.getGroupId().equals(trackedObject.getGroupId())) {
                continue;
            }
            if (getProcessDirectReceiverUrls(iflow).stream().anyMatch(listenedUrls::contains)) {
                linkingData.getCallingObjects().add(toShortInfo(iflow));
            }
            if (getProcessDirectSenderUrls(iflow).stream().anyMatch(calledUrls::contains)) {
                linkingData.getCalledObjects().add(toShortInfo(iflow));
            }
        }
        return linkingData;
    }

    private static Set<String> getProcessDirectSenderUrls(TrackedObject iflow) {
        Set<String> urls = new LinkedHashSet<>();
        List<SenderMetadata> senderMetadataList = iflow.getDeserializedAdditionalData().getSenderMetadataList();
        if (senderMetadataList != null) {
            for (SenderMetadata senderMetadata : senderMetadataList) {
                if (StringUtils.equalsAnyIgnoreCase(PROCESS_DIRECT_COMPONENT_TYPE, senderMetadata.getComponentType(), senderMetadata.getInitialComponentType())
                    && StringUtils.isNotBlank(senderMetadata.getUrl())) {
                    urls.add(senderMetadata.getUrl());
                }
            }
        }
        return urls;
    }

    private static Set<String> getProcessDirectReceiverUrls(TrackedObject iflow) {
        Set<String> urls = new LinkedHashSet<>();
        List<ReceiverMetadata> receiverMetadataList = iflow.getDeserializedAdditionalData().getReceiverMetadataList();
        if (receiverMetadataList != null) {
            for (ReceiverMetadata receiverMetadata : receiverMetadataList) {
                if (PROCESS_DIRECT_COMPONENT_TYPE.equalsIgnoreCase(receiverMetadata.getComponentType()) && StringUtils.isNotBlank(receiverMetadata.getUrl())) {
                    urls.add(receiverMetadata.getUrl());
                }
            }
        }
        return urls;
    }

    private static TrackedObjectShortInfo toShortInfo(TrackedObject trackedObject) {
        return TrackedObjectShortInfo.builder()
            .id(trackedObject.getId())
            .name(trackedObject.getName())
            .displayedName(trackedObject.getDisplayedName())
            .agentId(trackedObject.getAgentId())
            .trackedObjectType(trackedObject.getObjectType())
            .swcName(trackedObject.getSwcName())
            .groupId(trackedObject.getGroupId())
            .version(trackedObject.getVersion())
            .externalVersionId(trackedObject.getExternalVersionId())
            .deleted(trackedObject.isDeleted())
            .configureOnlyContent(trackedObject.isConfigureOnlyContent())
            .build();
    }
}
