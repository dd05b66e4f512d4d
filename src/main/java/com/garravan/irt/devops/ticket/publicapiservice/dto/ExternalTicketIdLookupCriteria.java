package com.garravan.irt.devops.ticket.publicapiservice.dto;

import com.garravan.irt.common.model.enumeration.TicketStatus;

import java.util.List;

/**
 * Finds a ticket by its external id, optionally narrowed by the agent system id or label of the
 * target landscape item and by ticket statuses.
 */
public record ExternalTicketIdLookupCriteria(
    String externalTicketId,
    String targetLandscapeItemAgentSystemId,
    String targetLandscapeItemLabel,
    List<TicketStatus> ticketStatuses
) {
}
