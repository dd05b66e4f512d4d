/*
 * Carries one ticket with its transports, a suggested transition and two flags, whether it can be
 * resolved and whether it belongs to a transport batch, for transition selection.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class TicketDtoForTicketTransitionSelection {
    private TicketShortInfo ticket;
    private List<Transport> transports;
    private TicketTransition suggestedTicketTransition;
    private boolean canBeResolved;
    private boolean partOfTransportBatch;
}
