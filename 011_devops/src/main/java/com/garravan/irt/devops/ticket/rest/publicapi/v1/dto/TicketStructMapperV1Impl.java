package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.ArrayList;
import java.util.List;

/**
 * Written-out implementation of {@link TicketStructMapperV1}.
 */
public class TicketStructMapperV1Impl implements TicketStructMapperV1 {

    @Override
    public TicketV1 ticketToTicketV1(Ticket ticket) {
        if (ticket == null) {
            return null;
        }
        TicketV1 ticketV1 = new TicketV1();
        ticketV1.setId(ticket.getId());
        ticketV1.setTechnicalTicketId(ticket.getTechnicalTicketId());
        ticketV1.setName(ticket.getName());
        ticketV1.setType(ticket.getTicketType() != null ? ticket.getTicketType().name() : null);
        ticketV1.setStatus(ticket.getStatus() != null ? ticket.getStatus().name() : null);
        ticketV1.setDescription(ticket.getDescriptionLog());
        ticketV1.setCreationDate(ticket.getCreationDate());
        ticketV1.setCreatedBy(ticket.getCreatedBy());
        ticketV1.setAssigneeEmail(ticket.getAssigneeEmail());
        ticketV1.setReleaseId(ticket.getReleaseId());
        ticketV1.setExternalTicketId(ticket.getExternalTicketId());
        ticketV1.setExternalTicketLink(ticket.getExternalTicketLink());
        ticketV1.setLandscapeId(ticket.getMainLandscapeId());
        ticketV1.setLandscapeName(ticket.getMainLandscape() != null ? ticket.getMainLandscape().getName() : ticket.getMainLandscapeName());
        ticketV1.setReadyForImport(ticket.isReadyForImport());
        if (ticket.getCttProObjects() != null) {
            for (TrackedObject trackedObject : ticket.getCttProObjects()) {
                ticketV1.getTrackedObjects().add(trackedObjectToTrackedObjectV1(trackedObject));
            }
        }
        for (Transport transport : ticket.getTransports()) {
            ticketV1.getTransports().add(transportToTransportV1(transport));
        }
        return ticketV1;
    }

    @Override
    public List<TicketV1> ticketListToTicketV1List(List<Ticket> tickets) {
        if (tickets == null) {
            return null;
        }
        List<TicketV1> ticketV1List = new ArrayList<>(tickets.size());
        for (Ticket ticket : tickets) {
            ticketV1List.add(ticketToTicketV1(ticket));
        }
        return ticketV1List;
    }

    @Override
    public TicketTransition toTicketTransition(ResolveTicketRequestV1.Operation operation) {
        if (operation == null) {
            return null;
        }
        return switch (operation) {
            case RESOLVE -> TicketTransition.RESOLVE;
            case CANCEL -> TicketTransition.CANCEL;
        };
    }

    private TicketV1.TrackedObjectV1 trackedObjectToTrackedObjectV1(TrackedObject trackedObject) {
        TicketV1.TrackedObjectV1 trackedObjectV1 = new TicketV1.TrackedObjectV1();
        trackedObjectV1.setId(trackedObject.getId());
        trackedObjectV1.setName(trackedObject.getName());
        trackedObjectV1.setDisplayedName(trackedObject.getDisplayedName());
        trackedObjectV1.setObjectType(trackedObject.getObjectType() != null ? trackedObject.getObjectType().name() : null);
        trackedObjectV1.setVersion(trackedObject.getVersion());
        trackedObjectV1.setAttached(Boolean.TRUE.equals(trackedObject.getAttachedToTicket()));
        return trackedObjectV1;
    }

    private TicketV1.TransportV1 transportToTransportV1(Transport transport) {
        TicketV1.TransportV1 transportV1 = new TicketV1.TransportV1();
        transportV1.setId(transport.getId());
        transportV1.setTechnicalTransportId(transport.getTechnicalTransportId());
        transportV1.setName(transport.getName());
        transportV1.setStatus(transport.getStatus() != null ? transport.getStatus().name() : null);
        transportV1.setActive(transport.isActive());
        transportV1.setCreationDate(transport.getCreationDate());
        return transportV1;
    }
}
