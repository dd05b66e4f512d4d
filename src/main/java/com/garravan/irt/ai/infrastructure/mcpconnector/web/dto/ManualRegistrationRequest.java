package com.garravan.irt.ai.infrastructure.mcpconnector.web.dto;

import java.util.List;

/**
 * DTO for manual MCP client registration requests.
 */
public record ManualRegistrationRequest(String clientName, List<String> redirectUris) {
}
