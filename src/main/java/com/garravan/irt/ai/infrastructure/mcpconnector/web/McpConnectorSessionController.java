/*
 * Lets the authenticated caller list and revoke their own AI connector sessions. Every endpoint
 * passes the principal name from AuthorizationUtils into McpConnectorSessionService, so no
 * endpoint reads a user identifier from the request. Both revoke endpoints wrap the service's
 * return value in a RevokedSessions DTO next to a confirmation message.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector.web;

import com.garravan.irt.ai.application.mcpconnector.McpConnectorSessionService;
import com.garravan.irt.ai.application.mcpconnector.dto.RevokedSessions;
import com.garravan.irt.ai.infrastructure.mcpconnector.ConditionalOnMcpConnectorEnabled;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists and revokes the current user's own AI connector sessions:
 *    - GET    /api/mcp-connector/sessions       List the caller's own sessions
 *    - DELETE /api/mcp-connector/sessions       Disconnect all of the caller's own AI connector sessions
 *    - DELETE /api/mcp-connector/sessions/{id}  Disconnect a single one of the caller's AI connector sessions
 */
@Slf4j
@RestController
@RequestMapping("/api/mcp-connector/sessions")
@RequiredArgsConstructor
@ConditionalOnMcpConnectorEnabled
public class McpConnectorSessionController {

    private final McpConnectorSessionService mcpConnectorSessionService;

    @GetMapping
    public ResponseDto listMySessions() {
        log.debug("GET /api/mcp-connector/sessions");
        // Sessions are scoped by the current principal name, and the service's list is returned as
        // the response data.
        return ResponseDto.create().data(mcpConnectorSessionService.listSessions(AuthorizationUtils.getPrincipalName()));
    }

    @DeleteMapping
    public ResponseDto revokeMySessions() {
        log.debug("DELETE /api/mcp-connector/sessions");
        // The service's result from revoking all sessions goes into RevokedSessions; the message
        // is the same whether or not any session existed.
        return ResponseDto.create()
            .data(new RevokedSessions(mcpConnectorSessionService.revokeAllSessions(AuthorizationUtils.getPrincipalName())))
            .message("AI connector sessions were disconnected");
    }

    @DeleteMapping("/{id}")
    public ResponseDto revokeMySession(@PathVariable String id) {
        log.debug("DELETE /api/mcp-connector/sessions/{}", id);
        // The session id is passed together with the caller's principal name, and the result goes
        // through the same RevokedSessions wrapper as bulk revocation.
        return ResponseDto.create()
            .data(new RevokedSessions(mcpConnectorSessionService.revokeSession(id, AuthorizationUtils.getPrincipalName())))
            .message("AI connector session was disconnected");
    }
}
