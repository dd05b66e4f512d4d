package com.garravan.irt.ai.application.mcpconnector.dto;

/**
 * A single MCP connector session.
 *
 * @param id         session identifier
 * @param clientName client display name
 * @param issuedAt   issuance time
 * @param expiresAt  expiry time
 */
public record ConnectorSession(
    String id,
    String clientName,
    Long issuedAt,
    Long expiresAt
) {
}
