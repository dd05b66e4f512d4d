package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to move a ticket to the transport stage and create its transports.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class StartTransportRequestV1 extends AbstractTicketLookupRequestV1 {
}
