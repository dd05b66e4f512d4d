package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.shared.auth.AccessTokensService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;

/**
 * Beans of the SSO logon: its success and failure handlers.
 */
public class SsoBeansFactory {

    @Bean
    public SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler(
        ExternalUserInfoProcessor externalUserInfoProcessor,
        AccessTokensService accessTokensService,
        ObjectProvider<OAuth2AuthorizedClientService> authorizedClientService
    ) {
        // The service the OAuth 2.0 logon stores the provider's tokens in; absent when no SSO
        // client is registered.
        return new SsoSuccessfulAuthHandler(externalUserInfoProcessor, accessTokensService, authorizedClientService.getIfAvailable());
    }

    @Bean
    public SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler() {
        return new SsoAuthenticationFailureHandler();
    }
}
