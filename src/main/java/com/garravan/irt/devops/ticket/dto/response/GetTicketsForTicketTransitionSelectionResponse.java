package com.garravan.irt.devops.ticket.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Tickets of one transport batch among which the user chooses a transition for each.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetTicketsForTicketTransitionSelectionResponse {

    private List<TicketDtoForTicketTransitionSelection> ticketsForTicketTransitionSelection;
}
