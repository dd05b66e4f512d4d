/*
 * Enumerates four ticket transitions: resolve, to development, cancel, skip.
 */
package com.garravan.irt.devops.ticket.dto;

public enum TicketTransition {
    RESOLVE,
    TO_DEVELOPMENT,
    CANCEL,
    SKIP
}
