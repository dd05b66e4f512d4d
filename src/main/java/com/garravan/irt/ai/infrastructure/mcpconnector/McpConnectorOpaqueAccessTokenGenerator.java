/*
 * Generates only access tokens for the authorization server. It turns the authenticating principal
 * into an IrtAuthenticationToken, replaces that token's authorities with the authorized scopes,
 * and hands it to AccessTokensService, which returns the token value. The value is wrapped in a
 * bearer OAuth2AccessToken whose expiry comes from the registered client's token settings. The
 * principal is resolved from an existing IrtAuthenticationToken, then from an AuthorizedUser
 * principal, and finally by looking up a user by the authentication name.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.shared.auth.AccessTokensService;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

/**
 * Issues an opaque {@code access_token} for MCP connector clients: the token value is generated and persisted by
 * {@link AccessTokensService}, and the resulting {@link OAuth2AccessToken} carries the token and the authorized scopes.
 */
@Slf4j
@AllArgsConstructor
public class McpConnectorOpaqueAccessTokenGenerator implements OAuth2TokenGenerator<OAuth2AccessToken> {

    private final AccessTokensService accessTokensService;
    private final UserSearchService userSearchService;

    @Override
    public OAuth2AccessToken generate(OAuth2TokenContext context) {
        log.debug("#generate: tokenType={}", context.getTokenType() != null ? context.getTokenType().getValue() : null);
        // Under the OAuth2TokenGenerator contract, null means this generator does not handle the
        // requested type, such as a refresh token.
        if (!OAuth2TokenType.ACCESS_TOKEN.equals(context.getTokenType())) {
            return null;
        }

        // Resolution runs first and the authorities are swapped afterwards, so any roles the
        // principal carried are dropped. Only the granted scopes travel with the stored token; for
        // example, scopes {"mcp:read"} become a single authority "mcp:read".
        IrtAuthenticationToken irtAuthenticationToken = withScopeAuthoritiesOnly(resolveIrtAuthentication(context.getPrincipal()), context.getAuthorizedScopes());
        String opaqueTokenValue = accessTokensService.storeToken(irtAuthenticationToken);

        Instant issuedAt = Instant.now();
        // With a time to live of 5 minutes and issuedAt T, expiresAt is T plus 5 minutes; both
        // timestamps are taken after the token has been stored.
        Duration accessTokenTtl = context.getRegisteredClient().getTokenSettings().getAccessTokenTimeToLive();
        Instant expiresAt = issuedAt.plus(accessTokenTtl);
        log.debug("#generate: issued opaque MCP connector access token for principal={}", irtAuthenticationToken.getName());
        return new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, opaqueTokenValue, issuedAt, expiresAt, context.getAuthorizedScopes());
    }

    private IrtAuthenticationToken resolveIrtAuthentication(Authentication principal) {
        // An IrtAuthenticationToken is reused as it is and keeps its account type; the other two
        // paths always build an IRT_USER with no authorities, which withScopeAuthoritiesOnly fills
        // afterwards.
        if (principal instanceof IrtAuthenticationToken irtAuthenticationToken) {
            return irtAuthenticationToken;
        }
        Object principalObject = principal.getPrincipal();
        if (principalObject instanceof AuthorizedUser authorizedUser) {
            // Uses the technical id as the token name, whereas the lookup path below uses the
            // user's email.
            return new IrtAuthenticationToken(authorizedUser.getTechnicalId(), authorizedUser.getOrganizationId(), List.of(), AccountType.IRT_USER);
        }
        // Treats the authentication name as an email; if no user is found, the token request fails
        // with access_denied and no token is stored.
        User user = userSearchService.getUserWithRolesByEmail(principal.getName());
        if (user == null) {
            throw new OAuth2AuthenticationException(new OAuth2Error("access_denied", "Cannot resolve Garravan user for the connector principal", null));
        }
        return new IrtAuthenticationToken(user.getEmail(), user.getOrganizationId(), List.of(), AccountType.IRT_USER);
    }

    /**
     * Replaces the authorities of the authentication with the authorized OAuth scopes.
     */
    private static IrtAuthenticationToken withScopeAuthoritiesOnly(IrtAuthenticationToken authentication, Set<String> authorizedScopes) {
        // A null scope set gives an empty authority list. Each scope string becomes one
        // SimpleGrantedAuthority with the same text and no prefix.
        List<GrantedAuthority> authorities = authorizedScopes == null ? List.of() : authorizedScopes.stream().<GrantedAuthority>map(SimpleGrantedAuthority::new).toList();
        return new IrtAuthenticationToken(authentication.getName(), authentication.getOrganizationId(), authorities, authentication.getAccountType());
    }
}
