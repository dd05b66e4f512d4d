/*
 * Exposes REST endpoints that list, manually register and delete registered MCP connector clients,
 * each handing straight off to McpConnectorRegisteredClientService and wrapping the outcome in a
 * ResponseDto. Registering and deleting require one of two roles through @Secured, while listing
 * has no role check on this method. No state is kept beyond the injected service.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector.web;

import com.garravan.irt.ai.application.mcpconnector.McpConnectorRegisteredClientService;
import com.garravan.irt.ai.infrastructure.mcpconnector.ConditionalOnMcpConnectorEnabled;
import com.garravan.irt.ai.infrastructure.mcpconnector.web.dto.ManualRegistrationRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints for managing registered MCP connector clients:
 * - GET  /api/mcp-connector/registered-clients List registered clients
 * - POST /api/mcp-connector/registered-clients Manually register an MCP client (admin or OAuth clients manager)
 * - DELETE /api/mcp-connector/registered-clients/{clientId} Remove a registered client (admin or OAuth clients manager)
 */
@Slf4j
@RestController
@RequestMapping("/api/mcp-connector/registered-clients")
@RequiredArgsConstructor
@ConditionalOnMcpConnectorEnabled
public class McpConnectorInternalRegistrationController {

    private final McpConnectorRegisteredClientService mcpConnectorRegisteredClientService;

    /**
     * Returns whatever the service's list() yields as the response data, with no message set.
     */
    @GetMapping
    public ResponseDto listRegisteredClients() {
        log.debug("GET /api/mcp-connector/registered-clients");
        return ResponseDto.create().data(mcpConnectorRegisteredClientService.list());
    }

    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOAuthClientsManager"})
    public ResponseDto registerClient(@RequestBody ManualRegistrationRequest manualRegistrationRequest) {
        log.debug("POST /api/mcp-connector/registered-clients, Request body: {}", manualRegistrationRequest);
        // Only the client name and redirect URIs are taken from the request; the service's return
        // value becomes the response data, next to a fixed success message.
        return ResponseDto.create()
            .data(mcpConnectorRegisteredClientService.register(
                manualRegistrationRequest.clientName(),
                manualRegistrationRequest.redirectUris()
            ))
            .message("MCP connector client was created");
    }

    @DeleteMapping("/{clientId}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOAuthClientsManager"})
    public ResponseDto deleteRegisteredClient(@PathVariable String clientId) {
        log.debug("DELETE /api/mcp-connector/registered-clients/{}", clientId);
        // Deletion is delegated by client ID alone and the response carries only a message, so the
        // result for an unknown ID depends on deleteByClientId.
        mcpConnectorRegisteredClientService.deleteByClientId(clientId);
        return ResponseDto.create().message("MCP connector client was deleted");
    }
}
