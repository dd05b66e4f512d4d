package com.garravan.irt.ai.application.mcpconnector;

import com.garravan.irt.ai.application.mcpconnector.dto.RegisteredClientRegistration;
import com.garravan.irt.ai.application.mcpconnector.dto.RegisteredClientSummary;
import com.garravan.irt.ai.infrastructure.mcpconnector.ConditionalOnMcpConnectorEnabled;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorProperties;
import com.garravan.irt.common.progress.ProcessLock;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application-layer service around the Spring Authorization Server
 * {@code RegisteredClientRepository} for the MCP connector.
 * <p>
 * Beyond persistence (every write goes through the cap check), it owns client
 * registration (public and admin-provisioned confidential clients) and admin-side
 * listing/deletion of connector clients. Conditional on the connector being enabled.
 */
@Slf4j
@Service
@ConditionalOnMcpConnectorEnabled
@RequiredArgsConstructor
public class McpConnectorRegisteredClientService {

    /**
     * The single scope the connector clients are granted.
     */
    public static final String MCP_READ_SCOPE = "mcp:read";

    /**
     * Used when a client is registered without a name.
     */
    private static final String DEFAULT_CLIENT_NAME = "Claude MCP Connector";

    /**
     * Client-secret alphabet; the letters h, i, o and q are left out in both cases.
     */
    private static final String SECRET_CHARS = "abcdefgjklmnprstuvwxyzABCDEFGJKLMNPRSTUVWXYZ0123456789";

    /**
     * Named lock making the registration cap check-then-save atomic.
     */
    private static final String REGISTRATION_LOCK_KEY = "mcpConnectorRegisteredClientRegistration";

    /**
     * Counts every row in oauth2_registered_client, not only connector clients, so any other
     * client stored in the table also uses up the cap.
     */
    private static final String COUNT_REGISTERED_CLIENTS =
            "SELECT COUNT(*) FROM oauth2_registered_client";

    /**
     * client_id_issued_at may be null, and the ORDER BY puts such rows wherever the database sorts
     * nulls. redirect_uris and scopes come back as the raw stored strings.
     */
    private static final String LIST_REGISTERED_CLIENTS =
            "SELECT client_id, client_name, client_id_issued_at, redirect_uris, scopes FROM oauth2_registered_client ORDER BY client_id_issued_at";

    private final RegisteredClientRepository registeredClientRepository;

    private final JdbcOperations jdbcOperations;

    private final McpConnectorProperties properties;

    private final McpConnectorSessionService mcpConnectorSessionService;

    private final PasswordEncoder passwordEncoder;

    /**
     * Lists the registered connector clients, oldest first. The issue time is given
     * in epoch seconds, or null if the row lacks it.
     */
    public List<RegisteredClientSummary> list() {
        log.debug("#list");
        return jdbcOperations.query(LIST_REGISTERED_CLIENTS, (rs, rowNum) -> {
            // A null column gives a null epoch value rather than an exception, so the summary
            // field is a nullable Long.
            Timestamp issuedAt = rs.getTimestamp("client_id_issued_at");
            return new RegisteredClientSummary(
                    rs.getString("client_id"),
                    rs.getString("client_name"),
                    issuedAt != null ? issuedAt.toInstant().getEpochSecond() : null,
                    rs.getString("redirect_uris"),
                    parseScopes(rs.getString("scopes"))
            );
        });
    }

    /**
     * Manually provisions a confidential (client_secret) connector client.
     * {@code redirectUris} is optional and defaults to the allow-listed set; only
     * allow-listed {@code redirect_uris} are accepted.
     *
     * @return the client's id, secret (only its encoded form is stored), and scopes
     * @throws IllegalArgumentException if the name is blank, there is no {@code redirect_uri}, or a {@code redirect_uri} is not allow-listed
     * @throws IllegalStateException    when the registered client cap is reached
     */
    public RegisteredClientRegistration register(String clientName, List<String> redirectUris) {
        log.debug("#register: clientName={}, redirectUris={}", clientName, redirectUris);
        if (StringUtils.isBlank(clientName)) {
            throw new IllegalArgumentException("client_name is required");
        }
        // An empty or null list falls back to the full allow-list. The copy is taken before
        // validation, so later changes to the caller's list cannot affect what is checked and
        // saved.
        List<String> effectiveRedirectUris = CollectionUtils.isEmpty(redirectUris)
                ? List.copyOf(properties.getAllowedRedirectUris())
                : List.copyOf(redirectUris);
        // Reached only when no URIs were passed and the configured allow-list is also empty.
        if (effectiveRedirectUris.isEmpty()) {
            throw new IllegalArgumentException("redirect_uris is required");
        }
        // Exact string match against the allow-list. No normalisation is done, so a trailing slash
        // or a difference in case is rejected.
        for (String redirectUri : effectiveRedirectUris) {
            if (!properties.getAllowedRedirectUris().contains(redirectUri)) {
                log.warn("#register: rejected manual registration with non-allow-listed redirect_uri: {}", redirectUri);
                throw new IllegalArgumentException("redirect_uri is not allowed by this server: " + redirectUri);
            }
        }
        // An early check that fails fast before a secret is generated and hashed. It is not
        // authoritative: saveWithinCapLimit checks again under the lock.
        if (isRegisteredClientCapReached()) {
            log.warn("#register: rejected manual registration, registered client cap ({}) reached",
                    properties.getMaxRegisteredClients());
            throw new IllegalStateException("Maximum number of registered clients reached");
        }

        // The plain secret exists only in memory and in the return value. Only the encoded form
        // reaches the repository, so it cannot be shown again later.
        String clientSecret = generateClientSecret();
        RegisteredClient registeredClient = baseClientBuilder(clientName, effectiveRedirectUris)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
                .clientSecret(passwordEncoder.encode(clientSecret))
                .build();
        // Can still throw IllegalStateException if another registration filled the cap after the
        // early check.
        saveWithinCapLimit(registeredClient);
        log.info("#register: admin-provisioned MCP connector client_id={} name='{}'",
                registeredClient.getClientId(), registeredClient.getClientName());
        // Returns the unencoded secret. This is the caller's only chance to hand it to the client.
        return new RegisteredClientRegistration(registeredClient.getClientId(),
                registeredClient.getClientName(), effectiveRedirectUris, MCP_READ_SCOPE, clientSecret);
    }

    /**
     * Creates and persists a public (PKCE) connector client with mcp:read, refresh
     * tokens, required proof key and no consent screen.
     *
     * @throws IllegalStateException when the registered client cap is reached
     */
    public RegisteredClient createAndSaveClient(String clientName, List<String> redirectUris) {
        log.debug("#createAndSaveClient: clientName={}, redirectUris={}", clientName, redirectUris);
        // A null or blank name falls back to the default. redirectUris is not checked against the
        // allow-list here, so any validation is the caller's job.
        RegisteredClient registeredClient = baseClientBuilder(clientName, redirectUris)
                .clientAuthenticationMethod(ClientAuthenticationMethod.NONE)
                .build();
        saveWithinCapLimit(registeredClient);
        return registeredClient;
    }

    /**
     * Whether the registered client count has reached the configured cap.
     */
    public boolean isRegisteredClientCapReached() {
        log.debug("#isRegisteredClientCapReached");
        // Uses >=, so with a cap of 10 the check passes at 9 stored clients and fails at 10. A cap
        // of 0 or less blocks every registration.
        return countRegisteredClients() >= properties.getMaxRegisteredClients();
    }

    /**
     * Deletes the connector client after revoking its sessions. A missing row is
     * tolerated (idempotent).
     */
    @Transactional
    public void deleteByClientId(String clientId) {
        log.debug("#deleteByClientId: clientId={}", clientId);
        // client_id is looked up rather than used as the key, because sessions and the delete both
        // refer to the internal id column.
        List<String> internalIds = jdbcOperations.query(
                "SELECT id FROM oauth2_registered_client WHERE client_id = ?",
                (rs, rowNum) -> rs.getString("id"),
                clientId);
        if (internalIds.isEmpty()) {
            log.info("#deleteByClientId: no registered client for client_id={}, nothing to delete", clientId);
            return;
        }
        // Only the first match is handled. This relies on client_id identifying a single row.
        String internalId = internalIds.getFirst();
        // Sessions are revoked first. If revocation throws, the client row is not deleted, and the
        // transaction rolls back the sessions already deleted here.
        int revoked = mcpConnectorSessionService.revokeByRegisteredClientId(internalId);
        jdbcOperations.update(
                "DELETE FROM oauth2_registered_client WHERE id = ?", internalId);
        log.info("#deleteByClientId: deleted MCP connector client client_id={} (revoked {} session(s))", clientId, revoked);
    }

    private static List<String> parseScopes(String scopes) {
        if (scopes == null || scopes.isBlank()) {
            return List.of();
        }
        // Reads a comma-separated list, dropping blank entries. For example, "mcp:read, ,x " gives
        // [mcp:read, x].
        return Arrays.stream(scopes.split(","))
                .map(String::trim)
                .filter(scope -> !scope.isEmpty())
                .toList();
    }

    private int countRegisteredClients() {
        Integer count = jdbcOperations.queryForObject(COUNT_REGISTERED_CLIENTS, Integer.class);
        // COUNT(*) always returns a row; the null guard only covers the boxed Integer result.
        return count != null ? count : 0;
    }

    /**
     * Re-checks the cap and saves under one named lock, so concurrent registrations
     * cannot both pass the check and exceed the configured cap.
     */
    private void saveWithinCapLimit(RegisteredClient registeredClient) {
        // Acquired before the try block, so unlock is never called for a lock that was not taken.
        ProcessLock.lock(REGISTRATION_LOCK_KEY);
        try {
            if (isRegisteredClientCapReached()) {
                log.warn("#saveWithinCapLimit: rejected registration, registered client cap ({}) reached",
                        properties.getMaxRegisteredClients());
                throw new IllegalStateException("Maximum number of registered clients reached");
            }
            // The count and the save both run under the same lock, so the cap holds for
            // registrations that go through this lock.
            registeredClientRepository.save(registeredClient);
        } finally {
            ProcessLock.unlock(REGISTRATION_LOCK_KEY);
        }
    }

    /**
     * Shared base for every connector client: same TTLs, single mcp:read scope,
     * require-proof-key, no consent. Callers set the client authentication methods.
     */
    private RegisteredClient.Builder baseClientBuilder(String clientName, List<String> redirectUris) {
        String resolvedName = clientName != null && !clientName.isBlank()
                ? clientName
                : DEFAULT_CLIENT_NAME;
        // The random UUID with its hyphens removed gives a 32-character hex id after the fig_
        // prefix. The internal id is a separate UUID.
        String clientId = "fig_" + UUID.randomUUID().toString().replace("-", "");
        return RegisteredClient.withId(UUID.randomUUID().toString())
                .clientId(clientId)
                .clientIdIssuedAt(Instant.now())
                .clientName(resolvedName)
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
                .redirectUris(uris -> uris.addAll(redirectUris))
                .scope(MCP_READ_SCOPE)
                .clientSettings(ClientSettings.builder()
                        .requireProofKey(true)
                        .requireAuthorizationConsent(false)
                        .build())
                .tokenSettings(TokenSettings.builder()
                        .accessTokenTimeToLive(Duration.ofHours(1))
                        .refreshTokenTimeToLive(Duration.ofDays(30))
                        .reuseRefreshTokens(false)
                        .build());
    }

    private String generateClientSecret() {
        // Picks 30 characters from the 54-character alphabet using SecureRandom. With letters and
        // numbers both false, every character is taken from chars, by index from 0 to the alphabet
        // length.
        return RandomStringUtils.random(
                /* count */ 30,
                /* start */ 0,
                /* end */ SECRET_CHARS.length(),
                /* letters */ false,
                /* numbers */ false,
                /* chars */ SECRET_CHARS.toCharArray(),
                /* random */ new SecureRandom());
    }
}
