package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.projection.UserInfo;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.LandscapeSearchService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Loads what a transport refers to (its landscape, the tracked objects of its items, its tickets,
 * the names of its reviewers) into the transport model.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportModelInitializationService {

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketDao ticketDao;
    private final LandscapeSearchService landscapeSearchService;
    private final UserDao userDao;

    /**
     * Sets, on each item, its tracked object and the tracked object of the state before import
     * (used to revert it), with one lookup for all items.
     */
    public void initTrackedObjectsForTransportItems(List<TransportItem> transportItems, String organizationId, boolean batchMode) {
        if (transportItems == null || transportItems.isEmpty()) {
            return;
        }
        List<String> trackedObjectIds = new ArrayList<>();
        for (TransportItem transportItem : transportItems) {
            if (transportItem.getTrackedObjectId() != null) {
                trackedObjectIds.add(transportItem.getTrackedObjectId());
            }
            String objectIdOfStateBeforeImport = transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport();
            if (StringUtils.isNotBlank(objectIdOfStateBeforeImport)) {
                trackedObjectIds.add(objectIdOfStateBeforeImport);
            }
        }
        Map<String, TrackedObject> idToTrackedObject = findTrackedObjects(trackedObjectIds, organizationId, batchMode);
        for (TransportItem transportItem : transportItems) {
            transportItem.setTrackedObject(idToTrackedObject.get(transportItem.getTrackedObjectId()));
            String objectIdOfStateBeforeImport = transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport();
            transportItem.setTrackedObjectForReverting(
                StringUtils.isNotBlank(objectIdOfStateBeforeImport) ? idToTrackedObject.get(objectIdOfStateBeforeImport) : null
            );
        }
    }

    /**
     * Loads the landscape of the transport with the agents of its items, sets the landscape item
     * of each item and the tracked objects of the items.
     */
    public void initDependentObjectsForTransportItems(Transport transport, String organizationId, boolean batchMode) {
        initLandscape(transport, organizationId, batchMode);
        if (transport.getLandscape() != null) {
            TransportItem.initLandscapeItemForTransportItems(transport.getTransportItems(), transport.getLandscape().getLandscapeItemsMap());
        }
        initTrackedObjectsForTransportItems(transport.getTransportItems(), organizationId, batchMode);
    }

    public void initLandscape(Transport transport, String organizationId, boolean batchMode) {
        // Loaded again even when the transport's query brought its landscape: that one lacks the
        // agents of the items, which the transport processes need.
        if (transport.getLandscapeId() != null) {
            transport.setLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationId(transport.getLandscapeId(), organizationId, batchMode));
        }
    }

    /**
     * Sets the tickets linked to the transport.
     */
    public void initTickets(Transport transport) {
        List<TransportToTicketLink> links = transportDao.selectTransportToTicketLinksByTransportIds(
            Collections.singletonList(transport.getId()), false
        );
        List<String> ticketIds = links.stream().map(TransportToTicketLink::getTicketId).distinct().collect(Collectors.toList());
        if (ticketIds.isEmpty()) {
            transport.setTickets(new ArrayList<>());
            return;
        }
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(transport.getOrganizationId());
        ticketSearchCriteria.setTicketIds(ticketIds);
        transport.setTickets(ticketDao.searchByCriteria(ticketSearchCriteria, false));
    }

    /**
     * A PI CTS root transport only groups the CTS child transports that carry the objects: when
     * the list also holds child transports, the root transports are left out; a root transport
     * without children in the list is kept and its items are loaded when they are missing.
     */
    public void filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(List<Transport> transports) {
        boolean hasCtsChildren = transports.stream().anyMatch(transport -> transport.getTransportType() == TransportType.CTS_CHILD);
        if (hasCtsChildren) {
            transports.removeIf(transport -> transport.getTransportType() == TransportType.CTS);
            return;
        }
        transports.stream()
            .filter(transport -> transport.getTransportType() == TransportType.CTS)
            .filter(transport -> transport.getTransportItems().isEmpty())
            .forEach(transport -> {
                Transport transportWithItems = transportDao.getByIdAndOrganizationId(transport.getId(), transport.getOrganizationId(), false);
                if (transportWithItems != null) {
                    transport.setTransportItems(transportWithItems.getTransportItems());
                }
            });
    }

    /**
     * Fills in the names of the reviewers of the transports' landscape items from the users of
     * the organization, found by email.
     */
    public void initUserDisplayedNames(List<Transport> transports, String organizationId) {
        List<UserInfo> reviewers = transports.stream()
            .map(Transport::getLandscape)
            .filter(Objects::nonNull)
            .map(Landscape::getLandscapeItems)
            .flatMap(Collection::stream)
            .map(LandscapeItem::getReviewers)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .filter(reviewer -> StringUtils.isBlank(reviewer.getName()) && StringUtils.isNotBlank(reviewer.getEmail()))
            .collect(Collectors.toList());
        if (reviewers.isEmpty()) {
            return;
        }
        List<String> emails = reviewers.stream().map(UserInfo::getEmail).distinct().collect(Collectors.toList());
        Map<String, String> emailToName = userDao.getByOrganizationIdAndEmails(organizationId, emails, false)
            .stream()
            .filter(user -> user.getName() != null)
            .collect(Collectors.toMap(User::getEmail, User::getName, (first, second) -> first));
        reviewers.forEach(reviewer -> reviewer.setName(emailToName.getOrDefault(reviewer.getEmail(), reviewer.getEmail())));
    }

    private Map<String, TrackedObject> findTrackedObjects(List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        if (trackedObjectIds.isEmpty()) {
            return Collections.emptyMap();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds.stream().distinct().collect(Collectors.toList()));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
    }
}
