package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A dependency between two tickets: the first ticket depends on the second.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TicketRelation extends AbstractEntity {

    private String organizationId;

    private String firstTicketId;

    private String secondTicketId;

    @ToString.Exclude
    private Ticket firstTicket;

    @ToString.Exclude
    private Ticket secondTicket;
}
