package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.exception.IllegalTicketStatusException;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves tickets along their workflow. A development ticket goes IN_DEVELOPMENT, IN_TRANSPORT,
 * COMPLETED; a migration ticket PREPARED, IN_TRANSPORT, MIGRATED; both can be canceled. Leaving
 * the transport stage deactivates the ticket's active transports.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketStatusTransitionService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TicketSearchService ticketSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;

    /**
     * Resolves the ticket: a ticket in development (or prepared) goes to the transport stage, a
     * ticket in the transport stage to its final status.
     */
    @Transactional
    public void moveTicketToNextStage(String ticketId, String organizationId, String currentUserName) {
        log.debug("#moveTicketToNextStage: {}, {}, {}", ticketId, organizationId, currentUserName);
        Ticket ticket = ticketSearchService.findTicketByIdOrTechnicalId(ticketId, organizationId, false);
        TicketStatus status = ticket.getStatus();
        if (status == TicketStatus.IN_DEVELOPMENT || status == TicketStatus.PREPARED) {
            changeStatus(ticket, TicketStatus.IN_TRANSPORT, currentUserName);
        } else if (status == TicketStatus.IN_TRANSPORT) {
            deactivateActiveTransports(ticket, organizationId);
            changeStatus(ticket, finalStatusOf(ticket), currentUserName);
        } else {
            throw new IllegalTicketStatusException(String.format(
                "Ticket %s in status %s can't be moved to the next stage", ticket.getTechnicalTicketId(), status
            ));
        }
    }

    /**
     * Returns a ticket of the transport stage to development (a migration ticket to prepared); its
     * active transports are deactivated.
     */
    @Transactional
    public void moveTicketToPrevStage(String ticketId, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug("#moveTicketToPrevStage: {}, {}, {}, {}", ticketId, organizationId, currentUserName, currentUserEmail);
        Ticket ticket = ticketSearchService.findTicketByIdOrTechnicalId(ticketId, organizationId, false);
        if (ticket.getStatus() != TicketStatus.IN_TRANSPORT) {
            throw new IllegalTicketStatusException(String.format(
                "Ticket %s in status %s can't be moved to the previous stage", ticket.getTechnicalTicketId(), ticket.getStatus()
            ));
        }
        deactivateActiveTransports(ticket, organizationId);
        changeStatus(ticket, developmentStatusOf(ticket), currentUserName);
    }

    /**
     * Cancels a ticket that is not yet in a final status; its active transports are deactivated.
     */
    @Transactional
    public void cancelTicket(String ticketId, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug("#cancelTicket: {}, {}, {}, {}", ticketId, organizationId, currentUserName, currentUserEmail);
        Ticket ticket = ticketSearchService.findTicketByIdOrTechnicalId(ticketId, organizationId, false);
        if (isFinal(ticket.getStatus())) {
            throw new IllegalTicketStatusException(String.format(
                "Ticket %s is already %s", ticket.getTechnicalTicketId(), ticket.getStatus().getName()
            ));
        }
        deactivateActiveTransports(ticket, organizationId);
        changeStatus(ticket, TicketStatus.CANCELED, currentUserName);
    }

    /**
     * Moves the given tickets of the transport stage back to development; tickets already in
     * development are left as they are.
     */
    @Transactional
    public void moveTicketsToDevelopment(List<String> ticketIds, String organizationId, String currentUserName) {
        log.debug("#moveTicketsToDevelopment: {}, {}, {}", ticketIds, organizationId, currentUserName);
        for (Ticket ticket : findTickets(ticketIds, organizationId)) {
            TicketStatus developmentStatus = developmentStatusOf(ticket);
            if (ticket.getStatus() == developmentStatus) {
                continue;
            }
            if (ticket.getStatus() != TicketStatus.IN_TRANSPORT) {
                throw new IllegalTicketStatusException(String.format(
                    "Ticket %s in status %s can't be moved to development", ticket.getTechnicalTicketId(), ticket.getStatus()
                ));
            }
            deactivateActiveTransports(ticket, organizationId);
            changeStatus(ticket, developmentStatus, currentUserName);
        }
    }

    /**
     * Moves the given tickets to the transport stage and returns the transports to create for
     * them: one per main landscape, holding all tickets of that landscape and their attached
     * tracked objects.
     */
    @Transactional
    public List<CreateTransportRequest> moveTicketToInTransportStage(
        StartTransportsForTicketsRequest startTransportsForTicketsRequest,
        String organizationId,
        String currentUserName
    ) {
        log.debug("#moveTicketToInTransportStage: {}, {}, {}", startTransportsForTicketsRequest, organizationId, currentUserName);
        List<Ticket> tickets = findTickets(startTransportsForTicketsRequest.getTicketIds(), organizationId);
        Map<String, CreateTransportRequest> landscapeIdToRequest = new LinkedHashMap<>();
        for (Ticket ticket : tickets) {
            if (ticket.getStatus() != TicketStatus.IN_DEVELOPMENT && ticket.getStatus() != TicketStatus.PREPARED
                && ticket.getStatus() != TicketStatus.IN_TRANSPORT) {
                throw new IllegalTicketStatusException(String.format(
                    "Transport can't be started for ticket %s in status %s", ticket.getTechnicalTicketId(), ticket.getStatus()
                ));
            }
            List<String> attachedTrackedObjectIds = ticketTrackedObjectsSearchService
                .findTrackedObjectsForTicket(ticket.getId(), false, organizationId, false)
                .stream()
                .filter(trackedObject -> Boolean.TRUE.equals(trackedObject.getAttachedToTicket()))
                .map(TrackedObject::getId)
                .toList();
            if (attachedTrackedObjectIds.isEmpty()) {
                throw new IllegalArgumentException(String.format(
                    "Ticket %s has no attached tracked objects to transport", ticket.getTechnicalTicketId()
                ));
            }
            CreateTransportRequest createTransportRequest = landscapeIdToRequest.computeIfAbsent(
                ticket.getMainLandscapeId(),
                landscapeId -> {
                    CreateTransportRequest request = new CreateTransportRequest();
                    request.setRequestId(UUID.randomUUID().toString());
                    request.setLandscapeId(landscapeId);
                    request.setTicketIds(new ArrayList<>());
                    request.setTrackedObjectIds(new ArrayList<>());
                    return request;
                }
            );
            createTransportRequest.getTicketIds().add(ticket.getId());
            for (String trackedObjectId : attachedTrackedObjectIds) {
                if (!createTransportRequest.getTrackedObjectIds().contains(trackedObjectId)) {
                    createTransportRequest.getTrackedObjectIds().add(trackedObjectId);
                }
            }
            if (ticket.getStatus() != TicketStatus.IN_TRANSPORT) {
                changeStatus(ticket, TicketStatus.IN_TRANSPORT, currentUserName);
            }
        }
        return new ArrayList<>(landscapeIdToRequest.values());
    }

    /**
     * Finishes the transport stage of the given tickets: their active transports are deactivated
     * and the tickets get their final status.
     */
    @Transactional
    public void finishTransportsForTickets(List<String> ticketIds, String organizationId, String currentUserName) {
        log.debug("#finishTransportsForTickets: {}, {}, {}", ticketIds, organizationId, currentUserName);
        for (Ticket ticket : findTickets(ticketIds, organizationId)) {
            if (ticket.getStatus() != TicketStatus.IN_TRANSPORT) {
                throw new IllegalTicketStatusException(String.format(
                    "Transports of ticket %s in status %s can't be finished", ticket.getTechnicalTicketId(), ticket.getStatus()
                ));
            }
            deactivateActiveTransports(ticket, organizationId);
            changeStatus(ticket, finalStatusOf(ticket), currentUserName);
        }
    }

    private List<Ticket> findTickets(List<String> ticketIds, String organizationId) {
        List<Ticket> tickets = new ArrayList<>();
        if (CollectionUtils.isEmpty(ticketIds)) {
            return tickets;
        }
        for (String ticketId : ticketIds) {
            Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, false);
            if (ticket == null) {
                throw new ObjectNotFoundException(String.format("Cannot find ticket by %s", ticketId));
            }
            tickets.add(ticket);
        }
        return tickets;
    }

    private void deactivateActiveTransports(Ticket ticket, String organizationId) {
        ticketModelInitializationService.initActiveTransports(List.of(ticket), organizationId);
        for (Transport transport : ticket.getTransports()) {
            transport.setActive(false);
            transportDao.update(transport, false);
        }
    }

    private void changeStatus(Ticket ticket, TicketStatus newStatus, String currentUserName) {
        log.info("Ticket {} is moved from {} to {} by {}", ticket.getTechnicalTicketId(), ticket.getStatus(), newStatus, currentUserName);
        ticket.setStatus(newStatus);
        ticketDao.update(ticket, false);
    }

    private static TicketStatus developmentStatusOf(Ticket ticket) {
        return ticket.getTicketType() == TicketType.MIGRATION ? TicketStatus.PREPARED : TicketStatus.IN_DEVELOPMENT;
    }

    private static TicketStatus finalStatusOf(Ticket ticket) {
        return ticket.getTicketType() == TicketType.MIGRATION ? TicketStatus.MIGRATED : TicketStatus.COMPLETED;
    }

    private static boolean isFinal(TicketStatus status) {
        return Arrays.asList(TicketStatus.finalStatuses()).contains(status);
    }
}
