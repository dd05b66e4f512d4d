/*
 * Publishes the OpenAPI model bean that describes the public API: its title and version, one
 * OAuth2 client-credentials security scheme, and a document-wide requirement for that scheme.
 * customOpenAPI assembles the model in one chained expression and calls scopes to fill the
 * scheme's scope map, so the scopes a client may request are listed in one place. The constructor
 * needs the report.url property.
 */
package com.garravan.irt.config;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.Scopes;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenApiConfig {

    private String serverUrl;

    /**
     * The placeholder has no default, so Spring fails at startup when report.url is not
     * configured.
     */
    public OpenApiConfig(@Value("${report.url}")String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Bean
    public OpenAPI customOpenAPI() {
        // The security requirement refers to the scheme by its key, so "oauth2" here and in
        // addSecuritySchemes must stay identical, or the requirement points at nothing. Added at
        // the top level with an empty scope list, it applies to every operation without demanding
        // a particular scope. The token URL is relative, so it is resolved against the server the
        // document describes rather than a fixed host.
        return new OpenAPI()
                .info(new Info()
                        .title("Garravan Tool Public API")
                        .version("1.0"))
                .addSecurityItem(new SecurityRequirement()
                        .addList("oauth2"))
                .components(new Components()
                        .addSecuritySchemes("oauth2", new SecurityScheme()
                                .type(SecurityScheme.Type.OAUTH2)
                                .flows(new OAuthFlows()
                                        .clientCredentials(new OAuthFlow()
                                                .tokenUrl("/oauth/token")
                                                .scopes(scopes())))));
    }

    /**
     * Scopes is a LinkedHashMap, so the names appear in the document in the order added here, and
     * adding a name twice replaces the earlier entry instead of listing it twice. The scheme
     * offers exactly these names, so a new scope must be added here before clients reading the
     * document can request it.
     */
    private Scopes scopes() {
        return new Scopes()
            .addString("agent:read", "")
            .addString("agent:manage", "")
            .addString("download", "")
            .addString("int-object:read", "")
            .addString("int-object.module:manage", "")
            .addString("int-object.config:write", "")
            .addString("message:read", "")
            .addString("polling:manage", "")
            .addString("recording:read", "")
            .addString("recording:manage", "")
            .addString("test-case:read", "")
            .addString("test-case:create", "")
            .addString("test-case:update", "")
            .addString("test-case:clean", "")
            .addString("test-case:delete", "")
            .addString("test-case:run", "")
            .addString("test-suite:read", "")
            .addString("test-suite:run", "")
            .addString("test-suite-run:read", "")
            .addString("test-run:read", "")
            .addString("test-run:update-inbound-correlation", "")
            .addString("ticket:read", "")
            .addString("ticket:run", "")
            .addString("ticket:import", "")
            .addString("ticket:create", "")
            .addString("ticket:resolve", "")
            .addString("transport:read", "")
            .addString("transport:prepare", "")
            .addString("transport:approval", "")
            .addString("transport:execution", "")
            .addString("ctt:sync", "")
            .addString("send-messages", "")
            .addString("idp:sign", "")
            .addString("event-mesh:read", "")
            .addString("event-mesh:send", "")
            .addString("mcp:read", "")
            .addString("b2b-scenario:read", "")
            .addString("b2b-scenario:execute", "")
            .addString("b2b.partner-profile:read", "")
            .addString("b2b.partner-profile:execute", "")
            .addString("b2b.company-and-subsidiary:read", "")
            .addString("b2b.company-and-subsidiary:execute", "");
    }

}
