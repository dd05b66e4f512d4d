package com.garravan.irt.ai.infrastructure.mcpconnector.web;

import com.garravan.irt.ai.infrastructure.mcpconnector.ConditionalOnMcpConnectorEnabled;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Serves the OAuth 2.0 Protected Resource Metadata document (RFC 9728): clients fetch
 * {@code /.well-known/oauth-protected-resource} to discover which authorization server protects
 * the {@code /api/mcp} resource.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
@ConditionalOnMcpConnectorEnabled
public class McpConnectorProtectedResourceMetadataController {

    /**
     * Fixed by RFC 9728; clients build this path themselves, so renaming it breaks discovery.
     */
    public static final String PROTECTED_RESOURCE_METADATA_PATH = "/.well-known/oauth-protected-resource";

    private final McpConnectorProperties mcpConnectorProperties;

    @GetMapping(PROTECTED_RESOURCE_METADATA_PATH)
    public Map<String, Object> protectedResourceMetadata() {
        log.debug("GET {}", PROTECTED_RESOURCE_METADATA_PATH);
        return buildMetadata(mcpConnectorProperties);
    }

    /**
     * Static so other components can build the same document without a controller instance, but
     * without an issuer URI it still needs a current servlet request.
     */
    public static Map<String, Object> buildMetadata(McpConnectorProperties properties) {
        String baseUrl = resolveBaseUrl(properties);
        // Empty issuerUri means no dedicated issuer is configured; then this application's own
        // URL is advertised as the authorization server.
        String authorizationServer = StringUtils.isNotBlank(properties.getIssuerUri())
            ? properties.getIssuerUri()
            : baseUrl;

        // LinkedHashMap keeps the keys in insertion order in the JSON output.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("resource", baseUrl + "/api/mcp");
        metadata.put("authorization_servers", List.of(authorizationServer));
        // Must match the scope granted to dynamically registered clients ("mcp:read").
        metadata.put("scopes_supported", List.of("mcp:read"));
        metadata.put("bearer_methods_supported", List.of("header"));
        return metadata;
    }

    /**
     * Absolute URL of this metadata document.
     */
    public static String resolveMetadataUrl(McpConnectorProperties properties) {
        return resolveBaseUrl(properties) + PROTECTED_RESOURCE_METADATA_PATH;
    }

    // Uses the configured issuer URI without a trailing slash; when none is configured, falls
    // back to the current request's context path.
    private static String resolveBaseUrl(McpConnectorProperties properties) {
        // Blank and null issuer URIs both take the request-based branch, which fails outside a
        // request thread.
        return StringUtils.isNotBlank(properties.getIssuerUri())
            ? Strings.CS.removeEnd(properties.getIssuerUri(), "/")
            : ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
    }
}
