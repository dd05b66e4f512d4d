/*
 * Serves a token endpoint for API-key clients. getAuthHeaderFromRequest turns an HTTP Basic header
 * into a username/password token, and the injected API-key provider authenticates it. A successful
 * result is rewrapped as an API_KEY IrtAuthenticationToken and handed to AccessTokensService,
 * which issues the bearer token returned to the client. Failures raised in this class are
 * BadCredentialsException.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.shared.auth.api_key.ApiKeyUser;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ClientAuthEntryPoint {

    /**
     * Includes the trailing space, so its length is also the offset where the encoded credentials
     * begin.
     */
    private static final String BASIC_SCHEME_PREFIX = "Basic ";

    private final AccessTokensService accessTokensService;
    private final DaoAuthenticationProvider apiKeyAuthProvider;

    public ClientAuthEntryPoint(
        AccessTokensService accessTokensService,
        @Qualifier("apiKeyAuthProvider") DaoAuthenticationProvider apiKeyAuthProvider
    ) {
        this.accessTokensService = accessTokensService;
        this.apiKeyAuthProvider = apiKeyAuthProvider;
    }

    @PostMapping(
        value = "/oauth/token",
        consumes = "application/x-www-form-urlencoded"
    )
    public TokenResponse authenticateByCustomApiKeyFlow(HttpServletRequest request) {
        // Header parsing happens first, so malformed headers never reach the provider.
        UsernamePasswordAuthenticationToken authToken = getAuthHeaderFromRequest(request);
        final Authentication authenticationResult = apiKeyAuthProvider.authenticate(authToken);
        // A result that comes back without being marked authenticated is rejected the same way as
        // wrong credentials.
        if (authenticationResult.isAuthenticated()) {
            ApiKeyUser principal = (ApiKeyUser) authenticationResult.getPrincipal();
            String scopeAsString = condenseToString(authenticationResult.getAuthorities());

            IrtAuthenticationToken irtAuthenticationToken = new IrtAuthenticationToken(
                principal.getUsername(),
                principal.getOrganizationId(),
                authenticationResult.getAuthorities(),
                AccountType.API_KEY
            );
            // Only the raw token goes back to the client; the stored row holds its digest.
            String token = this.accessTokensService.storeToken(irtAuthenticationToken);
            // expiresIn is a fixed 86400 seconds, one day, not read from the session timeout
            // settings; scope lists the granted authorities space-separated.
            return TokenResponse.builder()
                .accessToken(token)
                .tokenType("bearer")
                .expiresIn(86400)
                .scope(scopeAsString)
                .build();
        }
        throw new BadCredentialsException("Invalid credentials!");
    }


    /**
     * Joins authority names with single spaces after stripping the ROLE_ prefix, e.g. ROLE_READ
     * and write become "READ write"; no authorities give an empty string.
     */
    private String condenseToString(Collection<? extends GrantedAuthority> authorities) {
        return authorities.stream().map(authority -> {
                String authorityAsString = authority.getAuthority();
                if (authorityAsString.startsWith("ROLE_")) {
                    return authorityAsString.substring("ROLE_".length());
                }
                return authorityAsString;
            }
        ).collect(Collectors.joining(" "));
    }

    private UsernamePasswordAuthenticationToken getAuthHeaderFromRequest(HttpServletRequest request) {
        String authentication = request.getHeader("Authorization");
        if (StringUtils.isEmpty(authentication)) {
            throw new BadCredentialsException("Permission denied");
        }
        // The scheme check ignores case, so "basic xyz" passes; the substring below still works
        // because only the prefix length is used.
        if (!Strings.CI.startsWith(authentication, BASIC_SCHEME_PREFIX)) {
            throw new BadCredentialsException("Permission denied - unsupported authentication scheme, only HTTP Basic is accepted");
        }

        // Trimming removes extra spaces after the scheme before decoding.
        String bareAuthToken = authentication.substring(BASIC_SCHEME_PREFIX.length()).trim();
        if (StringUtils.isEmpty(bareAuthToken)) {
            throw new BadCredentialsException("Permission denied - credentials are missing");
        }

        String usernamePasswordPair;
        try {
            // Malformed Base64 raises IllegalArgumentException, which is turned into
            // BadCredentialsException here.
            usernamePasswordPair = new String(Base64.getDecoder().decode(bareAuthToken), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw new BadCredentialsException("Permission denied - credentials are not valid base64", ex);
        }

        // split cuts at every colon and drops trailing empty parts: "alice:" gives one part and
        // "alice:pa:ss" gives three, both rejected, while ":pw" gives an empty username and passes
        // this check.
        String[] credentialsParts = usernamePasswordPair.split(":");
        if (credentialsParts.length != 2) {
            throw new BadCredentialsException("Permission denied - username/password pair was sent in invalid format");
        }

        UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(
            credentialsParts[0], credentialsParts[1]
        );
        // Attaches request details such as the remote address for the provider and anything that
        // later reads the token's details.
        authToken.setDetails(new WebAuthenticationDetails(request));
        return authToken;
    }
}
