package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.ToString;

/**
 * Tickets filter of a transports search: only transports linked to the tickets it finds are
 * returned.
 */
@ToString(callSuper = true)
@Schema(description = "Tickets whose transports are searched")
public class TicketsFilterForTransportsSearchV1 extends TicketsSearchRequestV1 {
}
