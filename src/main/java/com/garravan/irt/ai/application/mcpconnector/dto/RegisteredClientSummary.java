package com.garravan.irt.ai.application.mcpconnector.dto;

import java.util.List;

/**
 * Summary of a registered MCP connector client.
 *
 * @param clientId         client identifier
 * @param clientName       client display name
 * @param clientIdIssuedAt issuance time
 * @param redirectUris     redirect URIs
 * @param scopes           granted scopes
 */
public record RegisteredClientSummary(
    String clientId,
    String clientName,
    Long clientIdIssuedAt,
    String redirectUris,
    List<String> scopes
) {
}
