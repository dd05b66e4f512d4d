/*
 * Finishes a successful web-UI login by rebuilding the authentication as an IrtAuthenticationToken
 * of account type IRT_USER, then reports the outcome in a response header instead of redirecting.
 * When connector redirects are enabled and McpConnectorAuthorizeReentry finds a pending authorize
 * URL, that URL goes in the redirect header and no access token is issued. Otherwise a token is
 * stored through AccessTokensService and returned as a Bearer Authorization header.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.enumeration.AccountType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

public class WebAppAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    private final AccessTokensService accessTokensService;
    private final boolean connectorRedirectEnabled;

    /**
     * Connector redirects are off with this constructor, so every login gets an access token.
     */
    public WebAppAuthenticationSuccessHandler(AccessTokensService accessTokensService) {
        this(accessTokensService, false);
    }

    public WebAppAuthenticationSuccessHandler(AccessTokensService accessTokensService, boolean connectorRedirectEnabled) {
        this.accessTokensService = accessTokensService;
        this.connectorRedirectEnabled = connectorRedirectEnabled;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // The principal must be a User; any other principal type makes this cast throw.
        User principal = (User) authentication.getPrincipal();
        IrtAuthenticationToken updatedAuth = new IrtAuthenticationToken(
            principal.getUsername(),
            principal.getOrganizationId(),
            authentication.getAuthorities(),
            AccountType.IRT_USER
        );

        // When enabled, a parked MCP connector /oauth2/authorize request takes precedence
        // over issuing an access token.
        if (connectorRedirectEnabled) {
            String authorizeUrl = McpConnectorAuthorizeReentry.resolvePendingAuthorizeUrl(request, response, updatedAuth);
            if (authorizeUrl != null) {
                response.setHeader(McpConnectorAuthorizeReentry.AUTHORIZE_REDIRECT_HEADER, authorizeUrl);
                return;
            }
        }

        clearAuthenticationAttributes(request);
        String authToken = accessTokensService.storeToken(updatedAuth);
        response.setHeader("Authorization", "Bearer " + authToken);
    }

}
