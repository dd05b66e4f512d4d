package com.garravan.irt.service.rfc.dto;

/**
 * Body of the RFC proxy operation that tests polling the dual-stack system: the time zone of the
 * PI agent.
 */
public record TestDualStackPollingRequest(String timezone) {
}
