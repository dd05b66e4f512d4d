package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Finds transports of an organization, with their landscape, items and tickets when asked.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportSearchService {

    private final TransportDao transportDao;
    private final TicketDao ticketDao;
    private final TransportModelInitializationService transportModelInitializationService;

    public Transport getTransportByIdWithLinks(String transportId, String organizationId) {
        return getTransportByIdWithLinks(transportId, organizationId, false);
    }

    /**
     * The transport with its landscape, the landscape items and tracked objects of its items and
     * its tickets; throws when the organization has no transport with this id.
     */
    public Transport getTransportByIdWithLinks(String transportId, String organizationId, boolean batchMode) {
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, organizationId, batchMode);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Couldn't find transport by id %s", transportId));
        }
        transportModelInitializationService.initDependentObjectsForTransportItems(transport, organizationId, batchMode);
        transportModelInitializationService.initTickets(transport);
        return transport;
    }

    public Transport findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(String transportIdOrTechnicalId, String organizationId, boolean batchMode) {
        Transport transport = transportDao.getTransportByIdOrTechnicalId(transportIdOrTechnicalId, organizationId, batchMode);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Couldn't find transport by id or technical id %s", transportIdOrTechnicalId));
        }
        transportModelInitializationService.initLandscape(transport, organizationId, batchMode);
        return transport;
    }

    /**
     * Transports matching the criteria; with ticket criteria, only those linked to a ticket they
     * find.
     */
    public List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria, TicketSearchCriteria ticketSearchCriteria) {
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, false);
        if (ticketSearchCriteria != null && !transports.isEmpty()) {
            Set<String> ticketIds = ticketDao.searchByCriteria(ticketSearchCriteria, false)
                .stream()
                .map(AbstractEntity::getId)
                .collect(Collectors.toSet());
            Set<String> transportIdsLinkedToTickets = transportDao.selectTransportToTicketLinksByTransportIds(
                    transports.stream().map(AbstractEntity::getId).collect(Collectors.toList()), false
                )
                .stream()
                .filter(link -> ticketIds.contains(link.getTicketId()))
                .map(TransportToTicketLink::getTransportId)
                .collect(Collectors.toSet());
            transports = transports.stream()
                .filter(transport -> transportIdsLinkedToTickets.contains(transport.getId()))
                .collect(Collectors.toList());
        }
        transports.forEach(transport -> transportModelInitializationService.initLandscape(transport, transportSearchCriteria.getOrganizationId(), false));
        return transports;
    }

    /**
     * Active transports whose next target landscape item requires approval and lists the user
     * among its reviewers.
     */
    public List<Transport> getTransportsThatRequireApprovalFromCurrentUser(TicketSearchCriteria ticketSearchCriteria,
                                                                           String currentUserTechnicalId,
                                                                           String organizationId) {
        return searchActiveTransports(ticketSearchCriteria, organizationId)
            .stream()
            .filter(transport -> {
                LandscapeItem landscapeItemToImportTo = getLandscapeItem(transport, transport.getLandscapeItemIdToImportTo());
                return landscapeItemToImportTo != null
                    && landscapeItemToImportTo.isRequireApproval()
                    && isReviewer(landscapeItemToImportTo, currentUserTechnicalId);
            })
            .collect(Collectors.toList());
    }

    /**
     * Active transports the user can act on: approve the next import, or import, complete or roll
     * back.
     */
    public List<Transport> getTransportsThatHaveNextActionAvailableForCurrentUser(TicketSearchCriteria ticketSearchCriteria,
                                                                                  String currentUserTechnicalId,
                                                                                  String organizationId) {
        return searchActiveTransports(ticketSearchCriteria, organizationId)
            .stream()
            .filter(transport -> {
                LandscapeItem landscapeItemToImportTo = getLandscapeItem(transport, transport.getLandscapeItemIdToImportTo());
                if (landscapeItemToImportTo != null && landscapeItemToImportTo.isRequireApproval()) {
                    return isReviewer(landscapeItemToImportTo, currentUserTechnicalId);
                }
                return transport.isPossibleToImport() || transport.isPossibleToCompleteTransport() || transport.isPossibleToRollback();
            })
            .collect(Collectors.toList());
    }

    private List<Transport> searchActiveTransports(TicketSearchCriteria ticketSearchCriteria, String organizationId) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setActive(true);
        List<Transport> transports = searchByCriteria(transportSearchCriteria, ticketSearchCriteria);
        transports.forEach(transport -> transportModelInitializationService.initDependentObjectsForTransportItems(transport, organizationId, false));
        return transports;
    }

    private static LandscapeItem getLandscapeItem(Transport transport, String landscapeItemId) {
        if (landscapeItemId == null || transport.getLandscape() == null) {
            return null;
        }
        return transport.getLandscape().getLandscapeItemsMap().get(landscapeItemId);
    }

    private static boolean isReviewer(LandscapeItem landscapeItem, String userTechnicalId) {
        List<String> reviewerEmails = landscapeItem.getDeserializedAdditionalData() != null
            ? landscapeItem.getDeserializedAdditionalData().getReviewerEmails()
            : Collections.emptyList();
        return reviewerEmails.stream().anyMatch(email -> email.equalsIgnoreCase(userTechnicalId));
    }
}
