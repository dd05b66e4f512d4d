package com.garravan.irt.ai.application.mcpconnector.dto;

/**
 * Outcome of revoking sessions.
 *
 * @param revoked number of sessions revoked
 */
public record RevokedSessions(int revoked) {
}
