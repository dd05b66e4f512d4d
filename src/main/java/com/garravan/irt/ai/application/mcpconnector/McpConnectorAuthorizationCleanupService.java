package com.garravan.irt.ai.application.mcpconnector;

import com.garravan.irt.ai.infrastructure.mcpconnector.ConditionalOnMcpConnectorEnabled;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorProperties;
import com.garravan.irt.shared.auth.AccessTokensService;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Purges stale rows from the MCP connector's {@code oauth2_authorization} table and abandoned public-client
 * registrations from {@code oauth2_registered_client}.
 *
 * <ul>
 *     <li><b>Expired grants</b>: the backing sessions of expired authorization rows are revoked first, then the rows themselves are deleted.</li>
 *     <li><b>Abandoned registrations</b>: public-client (no {@code client_secret}) registrations older than
 * {@link McpConnectorProperties#getRegisteredClientRetentionMs()} that no authorization row references are deleted.</li>
 * </ul>
 */
@Slf4j
@Service
@ConditionalOnMcpConnectorEnabled
@AllArgsConstructor
public class McpConnectorAuthorizationCleanupService {

    // The refresh token is checked first: a row whose refresh token is still alive survives even when its access token has lapsed.
    private static final String SELECT_EXPIRED_AUTHORIZATIONS = """
            SELECT id, access_token_value
            FROM oauth2_authorization
            WHERE (refresh_token_expires_at IS NOT NULL AND refresh_token_expires_at < ?)
               OR (refresh_token_expires_at IS NULL AND access_token_expires_at IS NOT NULL AND access_token_expires_at < ?)
               OR (refresh_token_expires_at IS NULL AND access_token_expires_at IS NULL AND authorization_code_expires_at IS NOT NULL AND authorization_code_expires_at < ?)
            """;

    private static final String DELETE_AUTHORIZATION_BY_ID = "DELETE FROM oauth2_authorization WHERE id = ?";

    private static final RowMapper<RevocableSession> REVOCABLE_SESSION_MAPPER = (resultSet, rowNum) ->
            new RevocableSession(resultSet.getString("id"), resultSet.getString("access_token_value"));

    // Public-client registrations only (no client_secret); a secret-bearing client is never evicted here.
    private static final String DELETE_ABANDONED_REGISTERED_CLIENTS = """
            DELETE FROM oauth2_registered_client
            WHERE client_id_issued_at < ?
              AND client_secret IS NULL
              AND NOT EXISTS (
                  SELECT 1 FROM oauth2_authorization
                  WHERE oauth2_authorization.registered_client_id = oauth2_registered_client.id
              )
            """;


    private final JdbcOperations jdbcOperations;

    private final McpConnectorProperties mcpConnectorProperties;

    private final AccessTokensService accessTokensService;

    /**
     * Runs both cleanup passes. Failures are logged and swallowed so a single bad pass does not affect later runs.
     */
    public void purgeExpiredAuthorizations() {
        log.debug("#purgeExpiredAuthorizations");
        try {
            int removed = deleteExpiredAuthorizations();
            if (removed > 0) {
                log.info("#purgeExpiredAuthorizations: removed {} expired MCP connector authorization row(s)", removed);
            }
            // This runs only if the first pass did not throw; an exception there skips client
            // eviction until the next call.
            int evictedClients = deleteAbandonedRegisteredClients();
            if (evictedClients > 0) {
                log.info("#purgeExpiredAuthorizations: evicted {} abandoned MCP connector registered client(s)", evictedClients);
            }
        } catch (Exception ex) {
            log.warn("#purgeExpiredAuthorizations: cleanup pass failed, will retry next interval", ex);
        }
    }

    /**
     * Revokes and deletes every {@code oauth2_authorization} row whose relevant token has already expired.
     *
     * @return number of rows removed
     */
    public int deleteExpiredAuthorizations() {
        log.debug("#deleteExpiredAuthorizations");
        // Captured once so the three comparisons all see the same instant.
        Timestamp now = Timestamp.from(Instant.now());
        List<RevocableSession> expiredSessions = jdbcOperations.query(
                SELECT_EXPIRED_AUTHORIZATIONS,
                REVOCABLE_SESSION_MAPPER,
                now, now, now
        );
        // Returning early skips both the revocation call and an empty batch delete.
        if (expiredSessions.isEmpty()) {
            return 0;
        }

        // Revoke the backing sessions before the rows that reference them are deleted.
        revokeBackingSessions(expiredSessions);

        // Deletion runs only after revocation has returned, so if revocation throws, the rows stay
        // and the next run picks them up again.
        jdbcOperations.batchUpdate(
                DELETE_AUTHORIZATION_BY_ID,
                expiredSessions.stream().map(session -> new Object[]{session.id()}).toList()
        );
        // This counts the rows selected, not the rows the batch reports as deleted.
        return expiredSessions.size();
    }

    /**
     * Revokes the sessions backing the expired authorization rows in one batched call. Rows without an access-token
     * value are skipped.
     */
    private void revokeBackingSessions(List<RevocableSession> expiredSessions) {
        // access_token_value holds the reference H:<digest>; map each back to its digest.
        List<String> tokenDigests = expiredSessions.stream()
                .map(RevocableSession::accessTokenValue)
                .filter(Objects::nonNull)
                .map(HashedTokenValue::digestOf)
                .toList();
        int revokedSessions = accessTokensService.revokeByDigests(tokenDigests);
        if (revokedSessions > 0) {
            log.info("#revokeBackingSessions: revoked {} opaque session row(s) backing expired MCP connector authorization(s)", revokedSessions);
        }
    }

    /**
     * Deletes public-client {@code oauth2_registered_client} rows registered more than {@link McpConnectorProperties#getRegisteredClientRetentionMs()}
     * ago that no authorization row still references.
     *
     * @return number of registrations removed
     */
    public int deleteAbandonedRegisteredClients() {
        log.debug("#deleteAbandonedRegisteredClients");
        // The cutoff is now minus the retention period; with 86400000 ms, only clients issued more
        // than a day ago qualify.
        Timestamp cutoff = Timestamp.from(
                Instant.now().minusMillis(mcpConnectorProperties.getRegisteredClientRetentionMs())
        );
        // The NOT EXISTS check runs after expired authorizations have been deleted in the same
        // pass, so clients freed by that deletion can be evicted in the same run.
        return jdbcOperations.update(DELETE_ABANDONED_REGISTERED_CLIENTS, cutoff);
    }
}
