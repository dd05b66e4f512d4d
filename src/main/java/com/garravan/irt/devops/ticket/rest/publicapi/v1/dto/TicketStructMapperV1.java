package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.factory.Mappers;

/**
 * Maps tickets to their public v1 form and the v1 resolve operation to a ticket transition.
 */
@Mapper
public interface TicketStructMapperV1 {

    TicketStructMapperV1 INSTANCE = Mappers.getMapper(TicketStructMapperV1.class);

    @Mapping(target = "type", source = "ticketType")
    @Mapping(target = "description", source = "descriptionLog")
    @Mapping(target = "landscapeId", source = "mainLandscapeId")
    @Mapping(target = "landscapeName",
        expression = "java(ticket.getMainLandscape() != null ? ticket.getMainLandscape().getName() : ticket.getMainLandscapeName())")
    @Mapping(target = "trackedObjects", source = "cttProObjects", nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
    TicketV1 ticketToTicketV1(Ticket ticket);

    List<TicketV1> ticketListToTicketV1List(List<Ticket> tickets);

    @Mapping(target = "attached", source = "attachedToTicket")
    TicketV1.TrackedObjectV1 trackedObjectToTrackedObjectV1(TrackedObject trackedObject);

    /**
     * RESOLVE resolves the ticket, CANCEL cancels it.
     */
    TicketTransition toTicketTransition(ResolveTicketRequestV1.Operation operation);
}
