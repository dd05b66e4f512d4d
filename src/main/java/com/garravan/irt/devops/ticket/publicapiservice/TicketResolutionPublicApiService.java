package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketBatchStatusTransitionService;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.dto.request.ResolveTicketInBatchModeRequest;
import com.garravan.irt.devops.ticket.dto.response.BatchTicketsResolutionResult;
import com.garravan.irt.devops.ticket.dto.response.TicketDtoForTicketTransitionSelection;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Resolves or cancels, through the public API, the latest ticket matching the lookup criteria.
 * A ticket whose active transports belong to a transport batch is transitioned together with the
 * other tickets of the batch, which get the same transition.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketResolutionPublicApiService {

    private final MatchingTicketSearchService matchingTicketSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TicketBatchStatusTransitionService ticketBatchStatusTransitionService;

    public void resolveTicket(String ticketIdOrTechnicalTicketId,
                              ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
                              TicketTransition ticketTransition,
                              String organizationId,
                              String currentUserName,
                              String currentUserEmail) {
        log.debug("#resolveTicket: {}, {}, {}, {}", ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, ticketTransition, organizationId);
        if (ticketTransition != TicketTransition.RESOLVE && ticketTransition != TicketTransition.CANCEL) {
            throw new IllegalArgumentException("Only RESOLVE and CANCEL are supported, but got " + ticketTransition);
        }
        Ticket ticket = matchingTicketSearchService.findLatestMatchingTicket(
            ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, organizationId, false
        );
        landscapeAccessValidator.validateByTicketId(
            ticketTransition == TicketTransition.RESOLVE
                ? LandscapeAccessValidator.Operation.MOVE_TICKET_TO_NEXT_STAGE
                : LandscapeAccessValidator.Operation.CANCEL_TICKET,
            ticket.getId()
        );
        ResolveTicketInBatchModeRequest request = new ResolveTicketInBatchModeRequest();
        List<TicketDtoForTicketTransitionSelection> ticketsOfBatch =
            ticketBatchStatusTransitionService.getTicketsForBatchResolution(ticket.getId(), organizationId, ticketTransition);
        if (ticketsOfBatch.isEmpty()) {
            request.getItems().add(new ResolveTicketInBatchModeRequest.Item(ticket.getId(), ticketTransition));
        } else {
            for (TicketDtoForTicketTransitionSelection ticketOfBatch : ticketsOfBatch) {
                request.getItems().add(new ResolveTicketInBatchModeRequest.Item(ticketOfBatch.getTicket().getId(), ticketTransition));
            }
        }
        BatchTicketsResolutionResult result = ticketBatchStatusTransitionService.transitionTicketsThatAreReady(
            request, organizationId, currentUserName, currentUserEmail
        );
        if (!result.getResolvedTicketIds().contains(ticket.getId())) {
            throw new IllegalArgumentException(String.format(
                "Ticket %s can't be %s: not all active transports of its transport batch are imported",
                ticket.getTechnicalTicketId(), ticketTransition == TicketTransition.RESOLVE ? "resolved" : "canceled"
            ));
        }
    }
}
