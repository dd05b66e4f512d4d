package com.garravan.irt.rest.dto;

/**
 * Request of a test email: the address to send it to.
 */
public record TestEmailDto(String email) {
}
