/*
 * Binds the settings under irt.mcp.connector: the enabled flag, the issuer URI, the redirect URI
 * allow-list, a cap on registered clients, a dynamic client registration switch, and how long
 * registered clients are retained.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import java.time.Duration;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "irt.mcp.connector")
public class McpConnectorProperties {

    private boolean enabled = false;

    private String issuerUri;

    /**
     * The default allow-list holds one callback URI; setting the property replaces this list
     * rather than adding to it.
     */
    private List<String> allowedRedirectUris = List.of("https://claude.ai/api/mcp/auth_callback");

    private int maxRegisteredClients = 50;

    private boolean dynamicClientRegistrationEnabled = false;

    /**
     * Retention of registered clients in milliseconds. 24h by default.
     */
    private long registeredClientRetentionMs = Duration.ofDays(1).toMillis();
}
