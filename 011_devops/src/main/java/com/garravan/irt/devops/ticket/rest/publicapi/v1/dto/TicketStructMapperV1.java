package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps tickets to their public v1 form and the v1 resolve operation to a ticket transition.
 */
@Mapper
public interface TicketStructMapperV1 {

    TicketStructMapperV1 INSTANCE = Mappers.getMapper(TicketStructMapperV1.class);

    TicketV1 ticketToTicketV1(Ticket ticket);

    List<TicketV1> ticketListToTicketV1List(List<Ticket> tickets);

    /**
     * RESOLVE resolves the ticket, CANCEL cancels it.
     */
    TicketTransition toTicketTransition(ResolveTicketRequestV1.Operation operation);
}
