package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Moves, through the public API, the latest ticket matching the lookup criteria to the transport
 * stage and starts the asynchronous creation of its transports.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportPreparationPublicApiService {

    private final MatchingTicketSearchService matchingTicketSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final CreateTransportsProcessApi createTransportsProcessApi;

    /**
     * Returns the id of the transport creation process.
     */
    public String startTransport(String ticketIdOrTechnicalTicketId,
                                 ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
                                 String organizationId,
                                 String currentUserTechnicalId,
                                 String currentUserName) {
        log.debug("#startTransport: {}, {}, {}", ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, organizationId);
        Ticket ticket = matchingTicketSearchService.findLatestMatchingTicket(
            ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, organizationId, false
        );
        landscapeAccessValidator.validateByTicketId(LandscapeAccessValidator.Operation.START_TRANSPORTS_FOR_TICKETS, ticket.getId());
        StartTransportsForTicketsRequest startTransportsForTicketsRequest = new StartTransportsForTicketsRequest();
        startTransportsForTicketsRequest.setTicketIds(new ArrayList<>(List.of(ticket.getId())));
        List<CreateTransportRequest> createTransportRequests = ticketStatusTransitionService.moveTicketToInTransportStage(
            startTransportsForTicketsRequest, organizationId, currentUserName
        );
        return createTransportsProcessApi.createTransports(createTransportRequests, organizationId, currentUserName, currentUserTechnicalId);
    }
}
