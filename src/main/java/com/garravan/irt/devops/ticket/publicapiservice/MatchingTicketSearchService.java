/*
 * Finds the one ticket a public request refers to. It looks the ticket up either by ticket id or
 * technical id, or by external ticket id narrowed by optional status and target-landscape filters.
 * When both ids are given, the id lookup wins and the external id only has to agree with it.
 * Whichever path finds the ticket, the validator then requires a DEVELOPMENT ticket on a composite
 * landscape and throws otherwise.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
class MatchingTicketSearchService {

    private final TicketSearchService ticketSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;

    public Ticket findLatestMatchingTicket(
            String ticketIdOrTechnicalTicketId,
            ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
            String organizationId,
            boolean batchMode
    ) {
        String externalTicketId = externalTicketIdLookupCriteria.externalTicketId();
        String targetLandscapeItemAgentSystemId = externalTicketIdLookupCriteria.targetLandscapeItemAgentSystemId();
        String targetLandscapeItemLabel = externalTicketIdLookupCriteria.targetLandscapeItemLabel();
        List<TicketStatus> ticketStatuses = externalTicketIdLookupCriteria.ticketStatuses();

        Ticket ticket;
        if (StringUtils.isNotBlank(ticketIdOrTechnicalTicketId)) {
            ticket = ticketSearchService.getFullyInitializedTicketById(ticketIdOrTechnicalTicketId, organizationId, false, batchMode);
            if (ticket == null) {
                throw new ObjectNotFoundException(String.format("Ticket with id '%s' not found", ticketIdOrTechnicalTicketId));
            }
            // A blank external id skips this cross-check. A mismatch is reported as not found
            // rather than as a conflict, so callers get the same exception type as for a missing
            // id.
            if (StringUtils.isNotBlank(externalTicketId) && !externalTicketId.equals(ticket.getExternalTicketId())) {
                throw new ObjectNotFoundException(String.format(
                    "Ticket with id '%s' and external id '%s' not found", ticketIdOrTechnicalTicketId, externalTicketId
                ));
            }
        } else if (StringUtils.isNotBlank(externalTicketId)) {
            // An empty status list is sent as null instead of as an empty list, so the criteria
            // carry no status values at all.
            List<Ticket> foundTickets = ticketSearchService.searchByCriteria(
                TicketSearchCriteria
                    .builder(organizationId)
                    .externalTicketIds(Collections.singletonList(externalTicketId))
                    .ticketStatuses(CollectionUtils.isNotEmpty(ticketStatuses) ? ticketStatuses : null)
                    .build(),
                batchMode
            );
            // The filter below reads each ticket's target landscape, so landscapes are initialised
            // for all found tickets before the stream starts.
            ticketModelInitializationService.initTargetLandscape(foundTickets, organizationId);
            // A blank agent system id or blank label turns that condition off; otherwise the value
            // must equal the one from the first target landscape item. Of the tickets left, the
            // one with the latest creation date is returned. For example, if two tickets share the
            // external id and both match, the one created later wins. If none are left,
            // ObjectNotFoundException is thrown.
            ticket = foundTickets
                .stream()
                .filter(
                    foundTicket -> (
                        StringUtils.isBlank(targetLandscapeItemAgentSystemId) ||
                            foundTicket.getTargetLandscape().getFirstTargetAgentSystemId().equals(targetLandscapeItemAgentSystemId)
                    ) && (
                        StringUtils.isBlank(targetLandscapeItemLabel) ||
                            foundTicket.getTargetLandscape().getFirstTargetLandscapeItem().getSystemDescription().equals(targetLandscapeItemLabel)
                    )
                )
                .max(Comparator.comparing(Ticket::getCreationDate))
                .orElseThrow(() -> new ObjectNotFoundException(buildTicketNotFoundByCriteriaErrorMessage(externalTicketId, targetLandscapeItemAgentSystemId, targetLandscapeItemLabel)));
        } else {
            // With both identifiers blank there is nothing to look up, so the request is rejected
            // here.
            throw new ApplicationException("Ticket id or external ticket id must be not blank or both of them");
        }

        Validator.argsValidator()
            .requireConditionIsMet(() -> ticket.getTicketType() == TicketType.DEVELOPMENT, "Only DEVELOPMENT ticket type is supported")
            .requireConditionIsMet(() -> ticket.getTargetLandscape().getCompositeLandscapeId() != null, "Only composite landscapes are supported, but current ticket is created for non-composite landscape")
            .throwIfAtLeastOneErrorRegistered();
        return ticket;
    }

    /**
     * Each optional part ends with its own space, so blank parts drop out cleanly. For external id
     * EXT-1, a blank agent system id and label QA, the message is "Ticket with external id 'EXT-1'
     * and target landscape item label 'QA' wasn't found".
     */
    private String buildTicketNotFoundByCriteriaErrorMessage(String externalTicketId, String targetLandscapeItemAgentSystemId, String targetLandscapeItemLabel) {
        return String.format(
            "Ticket with external id '%s' %s%swasn't found",
            externalTicketId,
            StringUtils.isNotBlank(targetLandscapeItemAgentSystemId)
                ? String.format("and target landscape item agent system id '%s' ", targetLandscapeItemAgentSystemId)
                : "",
            StringUtils.isNotBlank(targetLandscapeItemLabel)
                ? String.format("and target landscape item label '%s' ", targetLandscapeItemLabel)
                : ""
        );
    }

}
