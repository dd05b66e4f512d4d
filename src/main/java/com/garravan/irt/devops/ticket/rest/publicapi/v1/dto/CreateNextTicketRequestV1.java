package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.enumeration.TicketStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to create the ticket for the next landscape of a composite landscape chain.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateNextTicketRequestV1 extends AbstractTicketLookupRequestV1 {

    @Schema(description = "Statuses the found ticket may have, any status when empty.")
    private List<TicketStatus> ticketStatuses;
    @Schema(description = "Name of the new ticket; the name of the found ticket when empty.")
    private String nextTicketName;
    @Schema(description = "Id or technical id of the transport taken as the source; the newest transport of the ticket when empty.")
    private String transportIdOrTechnicalId;
}
