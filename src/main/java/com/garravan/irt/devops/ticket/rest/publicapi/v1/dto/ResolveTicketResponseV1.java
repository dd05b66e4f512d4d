package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Outcome of resolving a ticket through the public API.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ResolveTicketResponseV1 {
    private String message;
}
