package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * After a synchronization, links the transport items of the agent that waited for it (status
 * SYNCHRONIZATION_REQUIRED) to the tracked objects the run found: the latest version with the
 * item's object name changed no earlier than the item's object modification date.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NotSynchronizedTransportItemsHandler {

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;

    public void checkNotSynchronizedTransportItems(@Header("agent") Agent agent) {
        boolean batchMode = false;
        List<TransportItem> transportItems = transportDao.getTransportItemsRequiringSynchronizationByAgentId(agent.getId(), batchMode);
        if (transportItems.isEmpty()) {
            return;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        searchCriteria.setObjectNames(transportItems.stream().map(TransportItem::getObjectName).distinct().toList());
        Map<String, List<TrackedObject>> nameToTrackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode).stream()
            .collect(Collectors.groupingBy(TrackedObject::getName));
        for (TransportItem transportItem : transportItems) {
            Optional<TrackedObject> trackedObject = nameToTrackedObjects.getOrDefault(transportItem.getObjectName(), List.of()).stream()
                .filter(candidate -> transportItem.getObjectModificationDate() == null || candidate.getLastChangeDate() == null
                    || !candidate.getLastChangeDate().before(transportItem.getObjectModificationDate()))
                .max(Comparator.comparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.naturalOrder())));
            if (trackedObject.isEmpty()) {
                continue;
            }
            transportItem.setTrackedObjectId(trackedObject.get().getId());
            transportItem.setStatus(transportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()
                ? TransportItemStatus.REVERTED
                : TransportItemStatus.IMPORTED_SUCCESSFULLY);
            transportDao.updateTransportItem(transportItem, batchMode);
            log.debug("Transport item {} is linked to {} {}", transportItem.getId(), trackedObject.get().getObjectType(), trackedObject.get().getName());
        }
    }
}
