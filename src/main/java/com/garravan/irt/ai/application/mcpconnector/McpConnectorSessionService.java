package com.garravan.irt.ai.application.mcpconnector;

import com.garravan.irt.ai.application.mcpconnector.dto.ConnectorSession;
import com.garravan.irt.ai.infrastructure.mcpconnector.ConditionalOnMcpConnectorEnabled;
import com.garravan.irt.shared.auth.AccessTokensService;

import java.sql.Timestamp;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Manages the sessions of the MCP connector ({@code oauth2_authorization} rows):
 * listing, and revoking by user, by session, or by registered client.
 * <p>
 * Revoking a session retires its opaque token through the shared
 * {@link AccessTokensService} and then deletes the session's
 * {@code oauth2_authorization} row.
 * <p>
 * Conditional on the connector being enabled.
 */
@Slf4j
@Service
@ConditionalOnMcpConnectorEnabled
@RequiredArgsConstructor
public class McpConnectorSessionService {

    /**
     * Reads only the id and the raw access-token value; the token is hashed later before
     * revocation.
     */
    private static final RowMapper<RevocableSession> REVOCABLE_SESSION_MAPPER = (resultSet, rowNumber) ->
            new RevocableSession(resultSet.getString("id"), resultSet.getString("access_token_value"));

    private final JdbcOperations jdbcOperations;

    private final AccessTokensService accessTokensService;

    /**
     * Lists the connector sessions of the given principal.
     */
    public List<ConnectorSession> listSessions(String principalName) {
        log.debug("#listSessions: principalName={}", principalName);
        // The inner join leaves out authorizations whose registered client row no longer exists.
        // Issue and expiry times are epoch milliseconds and may be null.
        return jdbcOperations.query(
                """
                        SELECT auth.id AS id,
                               rc.client_name AS client_name,
                               auth.access_token_issued_at AS issued_at,
                               auth.access_token_expires_at AS expires_at
                        FROM oauth2_authorization auth
                        INNER JOIN oauth2_registered_client rc
                               ON auth.registered_client_id = rc.id
                        WHERE auth.principal_name = ?
                        """,
                (rs, rowNum) -> new ConnectorSession(
                        rs.getString("id"),
                        rs.getString("client_name"),
                        epochMilli(rs.getTimestamp("issued_at")),
                        epochMilli(rs.getTimestamp("expires_at"))),
                principalName
        );
    }

    /**
     * Revokes every connector session this user has. Returns the number revoked.
     */
    public int revokeAllSessions(String principalName) {
        log.debug("#revokeAllSessions: principalName={}", principalName);
        List<RevocableSession> sessions = jdbcOperations.query(
                "SELECT id, access_token_value FROM oauth2_authorization WHERE principal_name = ?",
                REVOCABLE_SESSION_MAPPER,
                principalName);
        if (sessions.isEmpty()) {
            log.debug("#revokeAllSessions: no MCP connector sessions for principal={}, nothing to revoke", principalName);
            return 0;
        }
        // Can return less than sessions.size(). Sessions whose token failed to revoke are kept and
        // are not counted.
        int revoked = revokeSessions(sessions);
        log.info("#revokeAllSessions: revoked {} MCP connector session(s) for principal={}", revoked, principalName);
        return revoked;
    }

    /**
     * Revokes one of the user's connector sessions; a no-op for another
     * user's or an unknown id. Returns the number revoked.
     */
    public int revokeSession(String id, String principalName) {
        log.debug("#revokeSession: id={}, principalName={}", id, principalName);
        // Filtering on principal_name as well means a user cannot revoke another user's session by
        // guessing its id.
        List<RevocableSession> sessions = jdbcOperations.query(
                "SELECT id, access_token_value FROM oauth2_authorization WHERE id = ? AND principal_name = ?",
                REVOCABLE_SESSION_MAPPER,
                id, principalName);
        if (sessions.isEmpty()) {
            log.debug("#revokeSession: no MCP connector session id={} for principal={}, nothing to revoke", id, principalName);
            return 0;
        }
        int revoked = revokeSessions(sessions);
        log.info("#revokeSession: revoked {} MCP connector session(s) id={} for principal={}", revoked, id, principalName);
        return revoked;
    }

    /**
     * Revokes every session made by one registered client; called on client
     * deletion, before its registered-client row is removed.
     * <p>
     * If a session's token can't be revoked its row is kept for retry; this fails
     * the whole call so the caller aborts before deleting the client.
     *
     * @return the number of sessions revoked
     */
    public int revokeByRegisteredClientId(String registeredClientInternalId) {
        log.debug("#revokeByRegisteredClientId: registeredClientInternalId={}", registeredClientInternalId);
        List<RevocableSession> sessions = jdbcOperations.query(
                "SELECT id, access_token_value FROM oauth2_authorization WHERE registered_client_id = ?",
                REVOCABLE_SESSION_MAPPER,
                registeredClientInternalId);
        // An empty list gives 0 and passes the check, so a client with no sessions can be deleted.
        int revoked = revokeSessions(sessions);
        // Any shortfall throws. If the client row were deleted while these authorization rows
        // remained, the tokens could no longer be tracked and revoked.
        if (revoked < sessions.size()) {
            throw new IllegalStateException(String.format(
                    "Revoked only %d of %d session(s) for registered client %s; aborting deletion so the token stays revocable",
                    revoked, sessions.size(), registeredClientInternalId));
        }
        log.info("#revokeByRegisteredClientId: revoked {} MCP connector session(s) for registered client {}",
                revoked, registeredClientInternalId);
        return revoked;
    }

    /**
     * Retires each session's opaque token and then deletes its
     * {@code oauth2_authorization} row. The token is retired before the row is
     * deleted, so a failed revoke keeps the row as the handle to retry revocation.
     *
     * @return the number of sessions whose token was retired (and whose authorization row was deleted)
     */
    private int revokeSessions(List<RevocableSession> sessions) {
        int revoked = 0;
        for (RevocableSession session : sessions) {
            // The row is deleted only after the token is retired. A failed revoke leaves the row
            // in place and moves on to the next session.
            if (!revokeOpaqueToken(session.accessTokenValue())) {
                continue;
            }
            // The opaque token is retired; remove its authorization row.
            jdbcOperations.update("DELETE FROM oauth2_authorization WHERE id = ?", session.id());
            revoked++;
        }
        return revoked;
    }

    /**
     * Revokes the opaque token behind a stored authorization value.
     *
     * @return true when retired (or there was no token to retire); false when the revoke failed unexpectedly, so the caller keeps the authorization row for retry
     */
    private boolean revokeOpaqueToken(String tokenValue) {
        if (tokenValue == null) {
            return true; // no opaque token to retire
        }
        try {
            // Revocation goes by digest, so the stored raw value is never passed to
            // AccessTokensService.
            accessTokensService.revokeByDigest(HashedTokenValue.digestOf(tokenValue));
            return true;
        } catch (Exception ex) {
            // Keep the authorization row so the session stays manageable and the revoke retryable.
            log.warn("#revokeOpaqueToken: unexpected failure revoking opaque token, keeping its authorization row for retry: {}",
                    ex.getMessage());
            return false;
        }
    }

    /**
     * A null timestamp stays null, so the session's times are nullable Longs.
     */
    private static Long epochMilli(Timestamp timestamp) {
        return timestamp != null ? timestamp.getTime() : null;
    }
}
