/*
 * Looks up an opaque bearer token through AccessTokensService and places the returned
 * Authentication in the SecurityContextHolder before passing the request down the chain. Tokens
 * that TokenUtils reports as JWTs are not looked up here. DELETE requests to the token revoke
 * endpoint skip this filter. An expired token leaves the request unauthenticated but flags it for
 * RestAuthenticationEntryPoint.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.util.StringMaskUtils;
import com.garravan.irt.shared.auth.utils.TokenUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
@SuppressWarnings("java:S1192")
public class TokenAuthenticationFilter extends OncePerRequestFilter {

    private final AccessTokensService accessTokensService;

    @Autowired
    public TokenAuthenticationFilter(AccessTokensService accessTokensService) {
        this.accessTokensService = accessTokensService;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        log.debug("processing bearer authentication token");
        String authToken = getAuthToken(request);
        if (null != authToken && !TokenUtils.isJwtToken(authToken)) {
            try {
                // The token is trimmed, so "Bearer  abc " still looks up "abc". A null result
                // leaves the context untouched, and the request continues without authentication
                // from this filter.
                Authentication authentication = accessTokensService.retrieveAuthentication(authToken.trim());
                if (null != authentication) {
                    log.debug("found serialized authentication context");
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                }
            } catch (CredentialsExpiredException cee) {
                // This is not rethrown, so the chain continues. If the resource needs
                // authentication, the entry point sees this flag and reports an expired session.
                request.setAttribute("Credentials has been expired", Boolean.TRUE);
            } catch (DataAccessException | IllegalArgumentException | IllegalStateException e) {
                log.error(String.format("Error occurred during processing authentication token, type: %s, reason: %s ",
                        e.getClass().getSimpleName(), e.getMessage()));
                // Storage or state errors become a BadCredentialsException thrown out of the
                // filter, so the chain does not continue for this request.
                throw new BadCredentialsException("Sorry, however credentials that you provided are invalid. If this issue is constantly repeated please contact your system administrator");
            }
        }

        filterChain.doFilter(request, response);
    }

    private String getAuthToken(HttpServletRequest request) {
        String receivedAuthToken = request.getHeader("Authorization");
        // The prefix match is case-sensitive and includes the space. "Bearer abc" gives "abc",
        // while "bearer abc" or a missing header gives null.
        if (receivedAuthToken != null && receivedAuthToken.startsWith("Bearer ")) {
            log.debug("found bearer token in headers that ends in: {}, trying to bind with session", StringMaskUtils.getMaskedStringEnding(receivedAuthToken));
            return receivedAuthToken.substring("Bearer ".length());
        }
        return null;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // The context path is prepended, so under "/irt" the match is "/irt/tokens/revoke". Any
        // other method on that URI is still filtered.
        String fullLogoutUrl = request.getContextPath() + "/tokens/revoke";
        return request.getMethod().equals(HttpMethod.DELETE.name()) && request.getRequestURI().equals(fullLogoutUrl);
    }
}
