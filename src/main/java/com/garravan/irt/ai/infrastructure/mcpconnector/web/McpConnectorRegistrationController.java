/*
 * Handles Dynamic Client Registration by checking a raw JSON map and, once every check passes,
 * creating a public client through McpConnectorRegisteredClientService and echoing its metadata
 * with status 201. Checks run in a fixed order: the feature flag (403), then a non-empty
 * redirect_uris list, then each entry being a non-blank, unique, allow-listed string, then the
 * client cap. The first failure returns an error body built by error(). Both cap paths, the early
 * check and the exception from creation, yield the same 400 response.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector.web;

import com.garravan.irt.ai.application.mcpconnector.McpConnectorRegisteredClientService;
import com.garravan.irt.ai.infrastructure.mcpconnector.ConditionalOnMcpConnectorEnabled;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Dynamic Client Registration (RFC 7591) endpoint used by MCP connectors:
 * - POST /connect/register Register a public client (no client secret)
 *
 * Only works when dynamic client registration is enabled; every redirect_uri must be on the
 * allowed-redirect-uris list, and the number of registered clients is capped.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
@ConditionalOnMcpConnectorEnabled
public class McpConnectorRegistrationController {

    private final McpConnectorRegisteredClientService registeredClientService;
    private final McpConnectorProperties mcpConnectorProperties;

    /**
     * The body is read as an untyped map, so each field's type is checked by hand below; fields
     * other than redirect_uris and client_name are ignored.
     */
    @PostMapping("/connect/register")
    public ResponseEntity<Map<String, Object>> register(@RequestBody Map<String, Object> request) {
        log.debug("POST /connect/register, Request body: {}", request);
        // Checked first, so a disabled instance answers 403 before any part of the request is
        // validated.
        if (!mcpConnectorProperties.isDynamicClientRegistrationEnabled()) {
            log.warn("#register: rejected DCR, dynamic client registration is disabled on this instance");
            return error(HttpStatus.FORBIDDEN, "access_denied",
                "Dynamic client registration is disabled; an administrator must register a client manually");
        }
        Object rawRedirectUris = request.get("redirect_uris");
        // The pattern both tests the type and binds the list; a missing key (null), a non-list
        // value or an empty list all end here with 400.
        if (!(rawRedirectUris instanceof List<?> rawRedirectUriList) || rawRedirectUriList.isEmpty()) {
            return error(HttpStatus.BAD_REQUEST, "invalid_redirect_uri", "redirect_uris is required");
        }

        List<String> redirectUris = new ArrayList<>();
        for (Object rawRedirectUri : rawRedirectUriList) {
            // Non-string entries such as numbers or null, and blank strings, are rejected before
            // the duplicate and allow-list checks; validation stops at the first bad entry.
            if (!(rawRedirectUri instanceof String) || ((String) rawRedirectUri).isBlank()) {
                return error(HttpStatus.BAD_REQUEST, "invalid_redirect_uri", "Each redirect_uri must be a non-empty string");
            }
            String redirectUri = (String) rawRedirectUri;
            // Duplicates are found by matching against the entries accepted so far, so for ["a",
            // "a"] the second "a" is rejected.
            if (redirectUris.contains(redirectUri)) {
                return error(HttpStatus.BAD_REQUEST, "invalid_redirect_uri", "redirect_uris must not contain duplicates");
            }
            // One URI missing from the configured allow-list rejects the whole request, and that
            // URI is logged.
            if (!mcpConnectorProperties.getAllowedRedirectUris().contains(redirectUri)) {
                log.warn("#register: rejected DCR with non-allow-listed redirect_uri: {}", redirectUri);
                return error(HttpStatus.BAD_REQUEST, "invalid_redirect_uri", "redirect_uri is not allowed by this server");
            }
            redirectUris.add(redirectUri);
        }

        // Early cap check before saving; createAndSaveClient checks the cap again and throws
        // IllegalStateException when it is reached.
        if (registeredClientService.isRegisteredClientCapReached()) {
            log.warn("#register: rejected DCR, registered client cap ({}) reached", mcpConnectorProperties.getMaxRegisteredClients());
            return error(HttpStatus.BAD_REQUEST, "invalid_client_metadata", "Maximum number of registered clients reached");
        }

        // A missing or non-string client_name becomes null, and createAndSaveClient decides how a
        // null name is handled.
        String clientName = request.get("client_name") instanceof String name ? name : null;
        RegisteredClient registeredClient;
        try {
            registeredClient = registeredClientService.createAndSaveClient(clientName, redirectUris);
        } catch (IllegalStateException ex) {
            // Any IllegalStateException from the service is reported as the cap being reached,
            // with the same error as the early check.
            log.warn("#register: rejected DCR, registered client cap ({}) reached under lock", mcpConnectorProperties.getMaxRegisteredClients());
            return error(HttpStatus.BAD_REQUEST, "invalid_client_metadata", "Maximum number of registered clients reached");
        }
        log.info("#register: registered MCP connector client_id={} name='{}'", registeredClient.getClientId(), registeredClient.getClientName());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("client_id", registeredClient.getClientId());
        // client_id_issued_at is added only when the client has an issue time, converted to whole
        // seconds since the epoch.
        if (registeredClient.getClientIdIssuedAt() != null) {
            body.put("client_id_issued_at", registeredClient.getClientIdIssuedAt().getEpochSecond());
        }
        body.put("client_name", registeredClient.getClientName());
        // The validated request list is echoed back, not the redirect URIs read from the saved
        // client.
        body.put("redirect_uris", redirectUris);
        // Grant types, the auth method "none" and the scope are fixed values, not read from the
        // request or the saved client.
        body.put("grant_types", List.of("authorization_code", "refresh_token"));
        body.put("token_endpoint_auth_method", "none");
        body.put("scope", "mcp:read");
        return ResponseEntity.status(HttpStatus.CREATED).body(body);
    }

    /**
     * Puts error before error_description in a LinkedHashMap, which keeps that insertion order
     * when the map is iterated.
     */
    private static ResponseEntity<Map<String, Object>> error(HttpStatus status, String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return ResponseEntity.status(status).body(body);
    }
}
