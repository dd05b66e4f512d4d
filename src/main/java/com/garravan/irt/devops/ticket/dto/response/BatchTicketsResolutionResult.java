/*
 * Groups the outcome of resolving tickets in a batch: the resolved ticket ids, the tickets offered
 * for transition selection, and the ids that were not found.
 */
package com.garravan.irt.devops.ticket.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class BatchTicketsResolutionResult {
    private List<String> resolvedTicketIds;
    private List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList;
    private List<String> notFoundTicketIds;
}
