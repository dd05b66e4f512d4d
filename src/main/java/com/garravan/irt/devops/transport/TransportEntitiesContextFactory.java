package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Builds the {@link TransportEntitiesContext} of a target transport item.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportEntitiesContextFactory {

    private final TransportDao transportDao;
    private final TransportSearchService transportSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    public TransportEntitiesContext create(String targetTransportItemId, String organizationId, boolean batchMode) {
        TransportItem targetItem = transportDao.getTransportItemByIdAndOrganizationId(targetTransportItemId, organizationId, batchMode);
        if (targetItem == null) {
            throw new ObjectNotFoundException(String.format("Couldn't find transport item %s", targetTransportItemId));
        }
        Transport transport = transportSearchService.getTransportByIdWithLinks(targetItem.getTransportId(), organizationId, batchMode);
        Landscape landscape = transport.getLandscape();
        TransportItem targetTransportItem = transport.getTransportItems().stream()
            .filter(transportItem -> targetTransportItemId.equals(transportItem.getId()))
            .findFirst()
            .orElse(targetItem);
        TransportItem sourceTransportItem = findTransportItem(transport, targetTransportItem.getSourceTransportItemId());
        TransportItem prevTransportItem = targetTransportItem.getPrevTransportItemId() != null
            ? findTransportItem(transport, targetTransportItem.getPrevTransportItemId())
            : sourceTransportItem;
        LandscapeItem targetLandscapeItem = landscape.getLandscapeItemById(targetTransportItem.getLandscapeItemId());
        TrackedObject sourceTrackedObject = sourceTransportItem != null ? sourceTransportItem.getTrackedObject() : null;

        return TransportEntitiesContext.builder()
            .transport(transport)
            .landscape(landscape)
            .sourceTransportItem(sourceTransportItem)
            .targetTransportItem(targetTransportItem)
            .sourceLandscapeItem(landscape.getSourceLandscapeItem())
            .prevLandscapeItem(landscape.getPrevLandscapeItem(targetLandscapeItem.getId()))
            .targetLandscapeItem(targetLandscapeItem)
            .sourceTrackedObject(sourceTrackedObject)
            .prevTrackedObject(prevTransportItem != null && prevTransportItem.getTrackedObject() != null ? prevTransportItem.getTrackedObject() : sourceTrackedObject)
            .targetAgent(targetLandscapeItem.getAgent())
            .targetTrackedObjectFinder(this::findLatestTargetTrackedObject)
            .build();
    }

    private TrackedObject findLatestTargetTrackedObject(Agent targetAgent, String objectName, TrackedObjectType objectType, boolean initPayload, boolean batchMode) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(targetAgent.getOrganizationId());
        criteria.setAgentId(targetAgent.getId());
        criteria.setObjectNames(Collections.singletonList(objectName));
        criteria.setObjectTypes(Collections.singletonList(objectType));
        criteria.useAliveActualVersion();
        TrackedObject trackedObject = trackedObjectDao.searchByCriteria(criteria, batchMode)
            .stream()
            .max(Comparator.comparing(TrackedObject::getCreationDate, Comparator.nullsFirst(Comparator.naturalOrder())))
            .orElse(null);
        if (initPayload) {
            trackedObjectModelInitializationService.initPayload(trackedObject, batchMode);
        }
        return trackedObject;
    }

    private static TransportItem findTransportItem(Transport transport, String transportItemId) {
        if (transportItemId == null) {
            return null;
        }
        return transport.getTransportItems().stream()
            .filter(transportItem -> Objects.equals(transportItemId, transportItem.getId()))
            .findFirst()
            .orElse(null);
    }
}
