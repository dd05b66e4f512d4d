package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.shared.auth.AccessTokensService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * After a successful SSO logon: maps the external user to the local one, keeps the provider's
 * tokens in the authentication details (for revocation on logout), issues a session token and sends
 * the browser to the web app with it.
 */
@Slf4j
public class SsoSuccessfulAuthHandler implements AuthenticationSuccessHandler {

    static final String TARGET_URL_FORMAT = "/#/login?token=%s";

    private final ExternalUserInfoProcessor externalUserInfoProcessor;
    private final AccessTokensService accessTokensService;
    private final OAuth2AuthorizedClientService authorizedClientService;

    public SsoSuccessfulAuthHandler(
        ExternalUserInfoProcessor externalUserInfoProcessor,
        AccessTokensService accessTokensService,
        OAuth2AuthorizedClientService authorizedClientService
    ) {
        this.externalUserInfoProcessor = externalUserInfoProcessor;
        this.accessTokensService = accessTokensService;
        this.authorizedClientService = authorizedClientService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
        throws IOException {
        IrtAuthenticationToken irtAuthentication = externalUserInfoProcessor.process(authentication);
        irtAuthentication.setDetails(collectProviderTokens(authentication));
        String token = accessTokensService.storeToken(irtAuthentication);
        log.debug("SSO logon of {} completed", irtAuthentication.getName());
        response.sendRedirect(request.getContextPath() + String.format(TARGET_URL_FORMAT, token));
    }

    private Map<String, Object> collectProviderTokens(Authentication authentication) {
        Map<String, Object> details = new HashMap<>();
        if (authentication instanceof OAuth2AuthenticationToken oauthToken) {
            String registrationId = oauthToken.getAuthorizedClientRegistrationId();
            details.put("CLIENT_REGISTRATION_ID", registrationId);
            OAuth2AuthorizedClient client = authorizedClientService == null ? null : authorizedClientService.loadAuthorizedClient(registrationId, oauthToken.getName());
            if (client != null) {
                details.put("ACCESS_TOKEN", client.getAccessToken());
                details.put("REFRESH_TOKEN", client.getRefreshToken());
            }
        }
        return details;
    }
}
