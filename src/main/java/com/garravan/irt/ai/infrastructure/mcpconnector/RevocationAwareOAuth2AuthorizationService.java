/*
 * Decorates another OAuth2AuthorizationService so that access and refresh token values are stored
 * as digests, and lookups of those types hash the presented value before delegating. On save, the
 * raw values are rewritten into HashedTokenValue form. If the access token is marked invalidated,
 * its AccessTokensService entry is revoked, and the save fails when that revoke fails. A
 * previously stored access token that is being replaced is also revoked, and only then is the save
 * delegated. On removal, the opaque token is revoked first, and the row is kept when the revoke
 * fails.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import com.garravan.irt.ai.application.mcpconnector.HashedTokenValue;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.shared.auth.ChecksumVerifier;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;

/**
 * Authorization service for opaque-token connectors: token values are stored only as digests, and revocation is propagated to the
 * opaque access tokens held by {@link AccessTokensService}.
 */
@Slf4j
@AllArgsConstructor
public class RevocationAwareOAuth2AuthorizationService implements OAuth2AuthorizationService {

    private final OAuth2AuthorizationService delegate;
    private final AccessTokensService accessTokensService;
    private final ChecksumVerifier checksumVerifier;

    @Override
    public OAuth2Authorization findById(String id) {
        log.debug("#findById: id={}", id);
        return delegate.findById(id);
    }

    @Override
    public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
        log.debug("#findByToken: tokenType={}", tokenType != null ? tokenType.getValue() : null);
        // Access and refresh lookups, and lookups with no type, hash the raw value first so that
        // it matches the digests written by save.
        return delegate.findByToken(lookupValue(token, tokenType), tokenType);
    }

    @Override
    public void save(OAuth2Authorization authorization) {
        log.debug("#save: id={}", authorization.getId());
        // Hashing comes first, so every later step and the delegate see only digest values.
        OAuth2Authorization hashed = hashTokenValues(authorization);

        OAuth2Authorization.Token<OAuth2AccessToken> accessToken = hashed.getAccessToken();
        // Checked on the hashed copy, whose metadata was copied from the source, so the
        // invalidated flag is preserved.
        if (isInvalidatedAccessToken(accessToken)) {
            // An invalidated access_token must also be revoked in the opaque token store
            revokeOpaqueTokenOrFail(accessToken.getToken().getTokenValue());
        }
        // Must run before delegate.save, because the old row is still readable through findById at
        // this point; after the save, the previous access token value would be overwritten.
        revokeSupersededAccessToken(hashed);
        delegate.save(hashed);
    }

    @Override
    public void remove(OAuth2Authorization authorization) {
        log.debug("#remove: id={}", authorization.getId());
        // Revoke before removing; if the revoke fails, the oauth2_authorization row is kept so the token stays revocable.
        OAuth2Authorization.Token<OAuth2AccessToken> accessToken = authorization.getAccessToken();
        // A null access token skips the revoke and goes straight to removal.
        if (accessToken != null && !revokeOpaqueToken(accessToken.getToken().getTokenValue())) {
            log.warn("#remove: opaque access_token revoke failed; keeping oauth2_authorization row so it stays revocable");
            return;
        }
        delegate.remove(authorization);
    }

    private OAuth2Authorization hashTokenValues(OAuth2Authorization authorization) {
        OAuth2Authorization.Token<OAuth2AccessToken> accessToken = authorization.getAccessToken();
        OAuth2Authorization.Token<OAuth2RefreshToken> refreshToken = authorization.getRefreshToken();
        boolean hashAccess = needsHashing(accessToken);
        boolean hashRefresh = needsHashing(refreshToken);
        // Values that are absent or already hashed leave the authorization untouched, so re-saving
        // a loaded authorization never hashes a digest twice.
        if (!hashAccess && !hashRefresh) return authorization;

        // from copies every token and attribute; only the tokens replaced below change.
        OAuth2Authorization.Builder builder = OAuth2Authorization.from(authorization);
        if (hashAccess) {
            OAuth2AccessToken token = accessToken.getToken();
            // Re-apply the source token's metadata so flags such as invalidated survive the rebuild.
            OAuth2AccessToken hashedToken = new OAuth2AccessToken(
                    token.getTokenType(),
                    hashValue(token.getTokenValue()),
                    token.getIssuedAt(),
                    token.getExpiresAt(),
                    token.getScopes());
            builder.token(hashedToken, metadata -> {
                metadata.clear();
                metadata.putAll(accessToken.getMetadata());
            });
        }
        if (hashRefresh) {
            OAuth2RefreshToken token = refreshToken.getToken();
            // Refresh tokens have no type or scopes, so only the value and timestamps are rebuilt,
            // and the metadata is copied over as it is for the access token.
            OAuth2RefreshToken hashedToken = new OAuth2RefreshToken(
                    hashValue(token.getTokenValue()),
                    token.getIssuedAt(),
                    token.getExpiresAt());
            builder.token(hashedToken, metadata -> {
                metadata.clear();
                metadata.putAll(refreshToken.getMetadata());
            });
        }
        return builder.build();
    }

    private static boolean needsHashing(OAuth2Authorization.Token<?> token) {
        // A null token value is left alone; isHashed stops a value already in digest form from
        // being hashed again.
        return token != null
                && token.getToken().getTokenValue() != null
                && !HashedTokenValue.isHashed(token.getToken().getTokenValue());
    }

    private String lookupValue(String token, OAuth2TokenType tokenType) {
        // Null values and token types other than access or refresh tokens (e.g. authorization
        // codes) are looked up as given.
        if (token == null || !shouldHashLookup(tokenType)) return token;
        return hashValue(token);
    }

    private static boolean shouldHashLookup(OAuth2TokenType tokenType) {
        // A lookup with no type is hashed as well, so it can only match stored access or refresh
        // digests.
        if (tokenType == null) return true;
        return OAuth2TokenType.ACCESS_TOKEN.equals(tokenType)
                || OAuth2TokenType.REFRESH_TOKEN.equals(tokenType);
    }

    private String hashValue(String rawValue) {
        // getBytes uses the platform default charset before the value is digested.
        return HashedTokenValue.of(checksumVerifier.createDigest(rawValue.getBytes()));
    }

    private boolean isInvalidatedAccessToken(OAuth2Authorization.Token<OAuth2AccessToken> accessToken) {
        return accessToken != null && accessToken.isInvalidated();
    }

    /**
     * Revokes the previously stored access_token when the authorization is saved with a different one.
     */
    private void revokeSupersededAccessToken(OAuth2Authorization incoming) {
        OAuth2Authorization.Token<OAuth2AccessToken> incomingAccessToken = incoming.getAccessToken();
        if (incomingAccessToken == null) return;
        // Reads the delegate's current row for this id; on a first save there is none, so nothing
        // is revoked.
        OAuth2Authorization existing = delegate.findById(incoming.getId());
        if (existing == null || existing.getAccessToken() == null) return;
        String existingValue = existing.getAccessToken().getToken().getTokenValue();
        String incomingValue = incomingAccessToken.getToken().getTokenValue();
        // Both values are digests at this point. When they differ, the old token is revoked; a
        // failed revoke is only logged because the return value is not checked, so the save
        // continues.
        if (existingValue != null && !existingValue.equals(incomingValue)) {
            revokeOpaqueToken(existingValue);
        }
    }

    /**
     * Fails when the opaque access_token could not be revoked.
     */
    private void revokeOpaqueTokenOrFail(String tokenValue) {
        // Thrown before delegate.save, so the invalidation is not persisted when the opaque token
        // could not be revoked.
        if (!revokeOpaqueToken(tokenValue)) {
            throw new IllegalStateException("Failed to revoke opaque access_token for revoked MCP connector token");
        }
    }

    /**
     * Returns {@code true} when the opaque access_token was revoked or there is no token value; {@code false} when the revoke
     * itself failed.
     */
    private boolean revokeOpaqueToken(String tokenValue) {
        if (tokenValue == null) return true;
        try {
            // Any exception is caught and turned into false, which makes save fail and makes
            // remove keep the row, rather than letting the exception propagate.
            accessTokensService.revokeByDigest(HashedTokenValue.digestOf(tokenValue));
            log.info("#revokeOpaqueToken: revoked the opaque access_token backing a revoked MCP connector token");
            return true;
        } catch (Exception ex) {
            log.warn("#revokeOpaqueToken: unexpected failure revoking the opaque access_token", ex);
            return false;
        }
    }
}
