/*
 * Sets up the MCP connector's OAuth2 authorization server. It provides a highest-precedence filter
 * chain limited to the authorization server's own endpoints, plus the client repository,
 * authorization store, consent store, token generator and issuer settings that the server uses.
 * The chain's behaviour depends on the logon mode, which is read once when the bean is built. In
 * BTP mode the authorize guard resolves callers from bearer tokens. In LOCAL_USERS mode the chain
 * adds session creation, a request cache and a redirect to the login page for browser requests.
 * Client and authorization records are stored through JDBC and wrapped by redirect-URI pinning and
 * revocation-aware decorators, while consents are kept in memory.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import com.garravan.irt.config.LogonMode;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.shared.auth.ChecksumVerifier;
import com.garravan.irt.shared.auth.CustomBearerTokenResolver;
import com.garravan.irt.shared.auth.McpConnectorParkedRequestCache;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.authorization.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.authorization.InMemoryOAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.JdbcOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.JdbcRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.token.DelegatingOAuth2TokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2RefreshTokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Registers the OAuth2 authorization server beans for the MCP connector and wires a custom filter
 * chain that matches only OAuth endpoints (so it does not hijack the main application security chain).
 */
@Slf4j
@Configuration(proxyBeanMethods = false)
@ConditionalOnMcpConnectorEnabled
public class McpConnectorAuthorizationServerConfig {

    /**
     * This hash-fragment route of the web client is where unauthenticated HTML requests are
     * redirected in LOCAL_USERS mode.
     */
    private static final String LOGIN_PAGE = "/index.html#/login";

    /**
     * Highest precedence makes this chain the first one consulted, and its security matcher keeps
     * it to the authorization server endpoints, so every other request falls through to later
     * chains.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain mcpConnectorAuthorizationServerSecurityFilterChain(
        HttpSecurity http,
        McpConnectorProperties properties,
        AppConfigService appConfigService,
        UserSearchService userSearchService,
        ObjectProvider<Converter<Jwt, AbstractAuthenticationToken>> jwtAuthenticationConverterProvider,
        ObjectProvider<JwtDecoder> jwtDecoderProvider
    ) throws Exception {
        OAuth2AuthorizationServerConfigurer authorizationServerConfigurer =
            new OAuth2AuthorizationServerConfigurer();
        // The same matcher both selects the requests this chain handles and exempts them from CSRF
        // checks, because OAuth clients post to these endpoints without a CSRF token.
        RequestMatcher endpointsMatcher = authorizationServerConfigurer.getEndpointsMatcher();
        // The logon mode is captured here when the chain is built, so a later change to the
        // feature state does not reconfigure the chain.
        LogonMode logonModeValue = appConfigService.getFeaturesState().getLogonMode();
        boolean btpMode = LogonMode.BTP_MODE.equals(logonModeValue);

        http
            .securityMatcher(endpointsMatcher)
            .authorizeHttpRequests(authz -> authz.anyRequest().authenticated())
            .csrf(csrf -> csrf.ignoringRequestMatchers(endpointsMatcher))
            .with(authorizationServerConfigurer, configurer -> configurer
                .authorizationServerMetadataEndpoint(metadataEndpoint -> metadataEndpoint
                    .authorizationServerMetadataCustomizer(metadata -> {
                        // Advertise S256-only PKCE and drop the jwks_uri claim.
                        metadata.codeChallengeMethods(methods -> {
                            methods.clear();
                            methods.add("S256");
                        });
                        metadata.claims(claims -> claims.remove("jwks_uri"));
                        // The registration endpoint is advertised only when dynamic registration
                        // is enabled and an issuer is set; for an issuer value X the metadata
                        // lists X followed by /connect/register.
                        if (properties.isDynamicClientRegistrationEnabled()
                            && StringUtils.isNotBlank(properties.getIssuerUri())) {
                            metadata.clientRegistrationEndpoint(
                                properties.getIssuerUri() + "/connect/register"
                            );
                        }
                    })
                )
            );

        // Reject authorization for users without an MCP role before they reach the consent screen.
        McpConnectorAuthorizeGuardFilter authorizeGuardFilter = btpMode
            ? new McpConnectorAuthorizeGuardFilter(
                true,
                userSearchService,
                new CustomBearerTokenResolver(),
                jwtDecoderProvider.getObject(),
                jwtAuthenticationConverterProvider.getIfAvailable()
            )
            : new McpConnectorAuthorizeGuardFilter(false, userSearchService, null, null, null);
        // The guard runs after the SecurityContextHolderFilter, so it sees the authentication
        // loaded for this request. In BTP mode getObject fails if no JwtDecoder bean exists, while
        // a missing converter silently becomes null. The non-BTP guard receives nulls for the
        // resolver, decoder and converter, which are used only on its BTP path.
        http.addFilterAfter(authorizeGuardFilter, SecurityContextHolderFilter.class);

        // This applies only to LOCAL_USERS mode. Sessions are created when needed so a login can
        // carry over to the resumed authorize request, and the given request cache holds that
        // request while the user logs in. Requests that accept text/html are redirected to the
        // login page, and other requests keep the default entry point.
        if (LogonMode.LOCAL_USERS.equals(logonModeValue)) {
            http
                .sessionManagement(session -> session
                    .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED))
                .requestCache(cache -> cache
                    .requestCache(new McpConnectorParkedRequestCache())
                )
                .exceptionHandling(exceptions -> exceptions
                    .defaultAuthenticationEntryPointFor(
                        new LoginUrlAuthenticationEntryPoint(LOGIN_PAGE),
                        new MediaTypeRequestMatcher(MediaType.TEXT_HTML)
                    ));
        }
        // Building here freezes the configuration; the filters and entry points chosen above apply
        // to every request this chain matches.
        return http.build();
    }

    @Bean
    public RegisteredClientRepository mcpConnectorRegisteredClientRepository(
        JdbcOperations jdbcOperations,
        McpConnectorProperties properties
    ) {
        JdbcRegisteredClientRepository jdbcRepository = new JdbcRegisteredClientRepository(jdbcOperations);
        // Set.copyOf collapses duplicate URIs and fails on a null list or a null element, so a
        // malformed allowed-redirect list stops context startup.
        return new RedirectUriPinningRegisteredClientRepository(
            jdbcRepository,
            Set.copyOf(properties.getAllowedRedirectUris())
        );
    }

    /**
     * Wraps {@code JdbcOAuth2AuthorizationService} so that token revocation state is taken
     * into account.
     */
    @Bean
    public OAuth2AuthorizationService mcpConnectorAuthorizationService(
        JdbcOperations jdbcOperations,
        RegisteredClientRepository registeredClientRepository,
        AccessTokensService accessTokensService,
        ChecksumVerifier checksumVerifier
    ) {
        // Authorization rows are read and written through JDBC, and the client repository injected
        // here resolves each row's client.
        JdbcOAuth2AuthorizationService jdbcService = new JdbcOAuth2AuthorizationService(
            jdbcOperations,
            registeredClientRepository
        );
        // Every lookup and save passes through this decorator, which also draws on the
        // access-token service and the checksum verifier.
        return new RevocationAwareOAuth2AuthorizationService(
            jdbcService,
            accessTokensService,
            checksumVerifier
        );
    }

    @Bean
    public OAuth2AuthorizationConsentService mcpConnectorAuthorizationConsentService() {
        // Consents live only in memory, so they are lost on restart and not shared between
        // instances, and users may be asked to consent again.
        return new InMemoryOAuth2AuthorizationConsentService();
    }

    @Bean
    public OAuth2TokenGenerator<? extends OAuth2Token> mcpConnectorTokenGenerator(
        AccessTokensService accessTokensService,
        UserSearchService userSearchService
    ) {
        McpConnectorOpaqueAccessTokenGenerator accessTokenGenerator =
            new McpConnectorOpaqueAccessTokenGenerator(accessTokensService, userSearchService);
        // The delegating generator asks each generator in order and returns the first non-null
        // token, so the custom generator produces access tokens and the standard one produces
        // refresh tokens.
        return new DelegatingOAuth2TokenGenerator(
            accessTokenGenerator,
            new OAuth2RefreshTokenGenerator()
        );
    }

    @Bean
    public AuthorizationServerSettings mcpConnectorAuthorizationServerSettings(McpConnectorProperties properties) {
        AuthorizationServerSettings.Builder builder = AuthorizationServerSettings.builder();
        // A blank issuer leaves the issuer unset, and the authorization server then derives it
        // from each incoming request.
        if (StringUtils.isNotBlank(properties.getIssuerUri())) {
            builder.issuer(properties.getIssuerUri());
        }
        return builder.build();
    }
}
