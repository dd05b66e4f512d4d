/*
 * Persists bearer-token sessions in the access_token table and turns a presented token back into
 * its Authentication. The raw token is never stored: the insert, the lookup and both revoke paths
 * key on checksumVerifier's digest of the token bytes. A second digest over the row's contents is
 * checked on every read. retrieveAuthentication runs read row, verify row digest, check absolute
 * and idle timeouts, deserialize, then bump the last-access time. Any AuthenticationException on
 * that path deletes the row and surfaces as CredentialsExpiredException.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.util.StringMaskUtils;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.shared.auth.config.SessionTimeoutProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.SerializationUtils;

@Slf4j
public class AccessTokensRepository {

    /**
     * Column order must match the Object[] and Types arrays in storeToken position by position;
     * refresh_token is always written as null.
     */
    private static final String ACCESS_TOKEN_INSERT_STATEMENT = "insert into access_token (session_id, user_session, created_at, updated_at, refresh_token, digest,account_type,username) " +
        " values (?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Columns 1 to 8 are read by index in readIrtAccessTokenFromDatabase, so reordering this list
     * breaks that mapper.
     */
    static final String ACCESS_TOKEN_SELECT_STATEMENT = "select session_id, user_session, created_at, updated_at, refresh_token, digest,account_type,username " +
        " from access_token where session_id = ?";
    /**
     * The digest is rewritten together with updated_at because it is recomputed from the token
     * after its access time changes.
     */
    static final String UPDATE_ACCESS_TIME_STATEMENT = "update access_token set updated_at = ?, digest = ? where session_id = ?";
    static final String ACCESS_TOKEN_DELETE_STATEMENT = "delete from access_token where session_id = ?";

    private final JdbcTemplate jdbcTemplate;
    private final ChecksumVerifier checksumVerifier;
    private final SessionTimeoutProperties sessionTimeoutProperties;


    public AccessTokensRepository(JdbcTemplate jdbcTemplate, ChecksumVerifier checksumVerifier,
                                  SessionTimeoutProperties sessionTimeoutProperties) {
        this.jdbcTemplate = jdbcTemplate;
        this.checksumVerifier = checksumVerifier;
        this.sessionTimeoutProperties = sessionTimeoutProperties;
    }


    /**
     * The session id is the digest of the token's bytes, so the caller keeps the only copy of the
     * raw token. createdAt and lastAccessedAt come from separate currentDate calls and can differ
     * by a second if the clock ticks between them. The row digest is computed over the built
     * token, and accountType must be non-null because name() is called on it.
     */
    public void storeToken(final Authentication authentication, final String token, AccountType accountType) {
        IrtAccessToken irtSessionToken = IrtAccessToken.builder()
            .sessionId(checksumVerifier.createDigest(token.getBytes()))
            .userSession(serializeAuthentication(authentication))
            .createdAt(currentDate())
            .lastAccessedAt(currentDate())
            .accountType(accountType)
            .username(AuthorizationUtils.getPrincipalName(authentication))
            .build();

        final int updatedRowsCount = jdbcTemplate.update(
            ACCESS_TOKEN_INSERT_STATEMENT,
            new Object[]{
                irtSessionToken.getSessionId(),
                new SqlLobValue(irtSessionToken.getUserSession()),
                irtSessionToken.getCreatedAt(),
                irtSessionToken.getLastAccessedAt(),
                null,
                checksumVerifier.createDigest(irtSessionToken),
                irtSessionToken.getAccountType().name(),
                irtSessionToken.getUsername()
            },
            new int[]{Types.VARCHAR, Types.BLOB, Types.TIMESTAMP, Types.TIMESTAMP,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR}
        );
        // A zero count means nothing was persisted; it is reported as an authentication failure
        // instead of returning quietly.
        if (updatedRowsCount == 0) {
            throw new AuthenticationServiceException("Errors occurred during persisting your session");
        }
    }


    public Authentication retrieveAuthentication(final String authToken) {
        try {
            String authTokenDigest = checksumVerifier.createDigest(authToken.getBytes());
            // retrieveRawAccessToken returns null when no row matches, and that case is rejected
            // below so it reaches the revoke-and-rethrow block.
            IrtAccessToken sessionData = retrieveRawAccessToken(authTokenDigest);
            if (null == sessionData) {
                log.error("can't find corresponding session data, session data, throwing an exception");
                throw new BadCredentialsException("Your session has been expired. Please re-login");
            }

            // Timeouts are checked before deserializing, so an expired session never has its blob
            // read or its access time moved.
            checkSessionValidity(sessionData);

            Authentication authentication = deserializeAuthentication(sessionData.getUserSession());
            // Only a session that passed every check has its idle clock reset; this write is what
            // keeps an active session inside the inactivity window.
            updateLastAccessedTime(authTokenDigest, sessionData);

            return authentication;

        } catch (AuthenticationException e) {
            // Every AuthenticationException from the steps above lands here, including the digest
            // mismatch thrown while mapping the row, and the caller always sees
            // CredentialsExpiredException carrying the original message.
            log.warn("Authentication error occurred, reason:{}, token with ending {} will be revoked.", e.getMessage(),
                StringMaskUtils.getMaskedStringEnding(authToken)
            );
            // Digests the raw token again and deletes by that digest; when no row was found the
            // delete simply affects no rows.
            revokeToken(authToken);

            throw new CredentialsExpiredException(e.getMessage());
        }
    }

    /**
     * Sets the new time on the in-memory token first so the digest covers it, then writes both in
     * one update keyed by the session digest; the update count is not checked.
     */
    private void updateLastAccessedTime(final String sessionIdDigest, IrtAccessToken sessionData) {
        Date now = currentDate();
        sessionData.setLastAccessedAt(now);
        String updatedDigest = checksumVerifier.createDigest(sessionData);

        jdbcTemplate.update(UPDATE_ACCESS_TIME_STATEMENT,
            new Object[]{now, updatedDigest, sessionIdDigest},
            new int[]{Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR}
        );
    }

    private IrtAccessToken retrieveRawAccessToken(String sessionIdDigest) {
        try {
            // queryForObject expects exactly one row; no row becomes null here, while an exception
            // thrown inside the row mapper propagates out of the query unchanged.
            return jdbcTemplate.queryForObject(ACCESS_TOKEN_SELECT_STATEMENT,
                (rs, rowNum) -> readIrtAccessTokenFromDatabase(rs),
                sessionIdDigest);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Reads by column index following ACCESS_TOKEN_SELECT_STATEMENT; AccountType.valueOf throws if
     * the stored name matches no constant. The stored digest in column 6 stays out of the token
     * and is compared against a fresh digest before the token is returned.
     */
    private IrtAccessToken readIrtAccessTokenFromDatabase(ResultSet rs) throws SQLException {
        IrtAccessToken tokenFromDatabase = IrtAccessToken.builder()
            .sessionId(rs.getString(1))
            .userSession(rs.getBytes(2))
            .createdAt(rs.getTimestamp(3))
            .lastAccessedAt(rs.getTimestamp(4))
            .refreshToken(rs.getString(5))
            .accountType(AccountType.valueOf(rs.getString(7)))
            .username(rs.getString(8))
            .build();

        String storedDigest = rs.getString(6);
        validateStoredSession(tokenFromDatabase, storedDigest);
        return tokenFromDatabase;
    }

    /**
     * Two independent limits in seconds: an absolute lifetime from createdAt and an idle limit
     * from lastAccessedAt, both read as UTC wall-clock times to match currentDateAsLocalDateTime.
     */
    private void checkSessionValidity(IrtAccessToken tokenFromDatabase) {
        LocalDateTime sessionCreated = LocalDateTime.ofInstant(
            tokenFromDatabase.getCreatedAt().toInstant(),
            ZoneId.of("UTC")
        );

        checkTokenAgainstTimout(sessionCreated, sessionTimeoutProperties.getAccessToken().getMaxValidityPeriod());

        LocalDateTime sessionLastUsed = LocalDateTime.ofInstant(
            tokenFromDatabase.getLastAccessedAt().toInstant(),
            ZoneId.of("UTC")
        );
        checkTokenAgainstTimout(sessionLastUsed, sessionTimeoutProperties.getAccessToken().getMaxInactivityPeriod());
    }

    /**
     * The boundary second is still valid: with a limit of 3600 and a start of 10:00:00, validTill
     * is 11:00:00, a check at 11:00:00 passes because isAfter is false, and one at 11:00:01
     * throws.
     */
    private void checkTokenAgainstTimout(LocalDateTime sessionCreated, Integer timeoutSetting) {
        LocalDateTime validTill = sessionCreated.plusSeconds(timeoutSetting);
        if (currentDateAsLocalDateTime().isAfter(validTill)) {
            log.info("Session has been expired. Session created at: {}, timeoutSetting: {} seconds, valid till: {}",
                sessionCreated, timeoutSetting, validTill
            );
            throw new CredentialsExpiredException("You session has been expired");
        }
    }

    private void validateStoredSession(IrtAccessToken tokenFromDatabase, String storedDigest) {
        // A missing digest is treated the same as a mismatching one.
        if (storedDigest == null || !checksumVerifier.createDigest(tokenFromDatabase).equals(storedDigest)) {
            log.error("computed digest is not equal to digest stored in the database, deleting access token");
            // No delete happens here; the exception reaches retrieveAuthentication's catch block,
            // which removes the row.
            throw new AuthenticationServiceException("Provided access token is invalid");
        }
    }

    /**
     * Hashes the raw token the same way storeToken did, so the client's token value is what
     * selects its row.
     */
    public void revokeToken(final String tokenId) {
        String digest = checksumVerifier.createDigest(tokenId.getBytes());
        this.jdbcTemplate.update(ACCESS_TOKEN_DELETE_STATEMENT, digest);
    }

    /**
     * For callers that already hold the stored session id; no hashing is applied.
     */
    public void revokeTokenByDigest(final String sessionIdDigest) {
        this.jdbcTemplate.update(ACCESS_TOKEN_DELETE_STATEMENT, sessionIdDigest);
    }

    /**
     * An empty list returns 0 without calling the database. Each digest is one batch entry and the
     * result sums the per-entry counts the driver reports, e.g. three digests with counts 1, 0, 1
     * give 2.
     */
    public int revokeTokensByDigests(final List<String> sessionIdDigests) {
        if (sessionIdDigests.isEmpty()) {
            return 0;
        }

        int[] deletedCounts = this.jdbcTemplate.batchUpdate(ACCESS_TOKEN_DELETE_STATEMENT,
            sessionIdDigests.stream().map(digest -> new Object[]{digest}).toList());

        return Arrays.stream(deletedCounts).sum();
    }

    /**
     * Java serialization of the whole Authentication; the bytes become the user_session BLOB and
     * are read back only through deserializeAuthentication.
     */
    protected byte[] serializeAuthentication(Authentication authentication) {
        return SerializationUtils.serialize(authentication);
    }

    /**
     * The cast fails with ClassCastException if the blob holds something other than an
     * Authentication.
     */
    Authentication deserializeAuthentication(final byte[] input) {
        return (Authentication) SerializationUtils.deserialize(input);
    }

    /**
     * Truncating to whole seconds keeps the stored timestamp equal to the digested value after a
     * round trip through a column that drops fractions.
     */
    private Date currentDate() {
        return Date.from(
            ZonedDateTime
                .now(ZoneId.of("UTC"))
                .toLocalDateTime()
                .truncatedTo(ChronoUnit.SECONDS)
                .toInstant(ZoneOffset.UTC)
        );
    }

    /**
     * Same UTC, whole-second clock as currentDate, as a LocalDateTime for the timeout comparison.
     */
    private LocalDateTime currentDateAsLocalDateTime() {
        return ZonedDateTime
            .now(ZoneId.of("UTC"))
            .toLocalDateTime()
            .truncatedTo(ChronoUnit.SECONDS);
    }
}
