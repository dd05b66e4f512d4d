package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Short view of a ticket: ids, name, type and status.
 */
@Data
@NoArgsConstructor
public class TicketShortInfo implements Serializable {

    private String id;

    private String technicalTicketId;

    private String name;

    private TicketType ticketType;

    private TicketStatus status;

    private String assigneeEmail;

    public TicketShortInfo(Ticket ticket) {
        this.id = ticket.getId();
        this.technicalTicketId = ticket.getTechnicalTicketId();
        this.name = ticket.getName();
        this.ticketType = ticket.getTicketType();
        this.status = ticket.getStatus();
        this.assigneeEmail = ticket.getAssigneeEmail();
    }
}
