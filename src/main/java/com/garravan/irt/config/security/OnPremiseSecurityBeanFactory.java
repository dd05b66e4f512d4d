/*
 * Declares the Spring beans for on-premise authentication: a user-details lookup backed by
 * UserSearchService, an SSO user service, a login success handler and an OAuth authorization
 * request resolver. It also declares a JWT filter, together with a registration that keeps that
 * filter out of the servlet container's automatic filter chain.
 */
package com.garravan.irt.config.security;

import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorProperties;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.SsoUserService;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.shared.auth.GarravanUserDetailsService;
import com.garravan.irt.shared.auth.JwtAuthenticationFilter;
import com.garravan.irt.shared.auth.WebAppAuthenticationSuccessHandler;
import com.garravan.irt.shared.auth.sso.AuthenticationTokenExtractor;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.garravan.irt.shared.auth.sso.CustomOAuthRequestResolver;
import com.garravan.irt.shared.auth.sso.ExternalUserInfoProcessor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestRedirectFilter;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

@Slf4j
public class OnPremiseSecurityBeanFactory {

    /**
     * The qualifier lets injection points pick this UserDetailsService by name when more than one
     * is defined.
     */
    @Bean
    @Qualifier("garravanUserDetailsService")
    public UserDetailsService garravanUserDetailsService(UserSearchService userSearchService) {
        return new GarravanUserDetailsService(userSearchService);
    }

    /**
     * organization.default.id has no default in the placeholder, so startup fails if the property
     * is unset. The AuthenticationTokenExtractor is built here from the injected OAuth parameters
     * rather than injected as a bean.
     */
    @Bean
    public SsoUserService externalUserInfoProcessor(
        UserMapper userMapper,
        UserRoleMapper userRoleMapper,
        PasswordEncoder passwordEncoder,
        @Value("${organization.default.id}") String organizationId,
        CustomOAuthParameters oAuthParams,
        AppConfigService appConfigService,
        ApplicationEventPublisher eventPublisher
    ) {
        return new SsoUserService(userMapper, userRoleMapper, passwordEncoder, organizationId, new AuthenticationTokenExtractor(oAuthParams), appConfigService, eventPublisher);
    }

    @Bean
    public SavedRequestAwareAuthenticationSuccessHandler authenticationSuccessHandler(
        AccessTokensService accessTokenService,
        McpConnectorProperties mcpConnectorProperties
    ) {
        // Only the MCP connector's enabled flag reaches the handler, read once when this bean is
        // created.
        return new WebAppAuthenticationSuccessHandler(accessTokenService, mcpConnectorProperties.isEnabled());
    }

    @Bean
    public CustomOAuthRequestResolver customOAuthRequestResolver(
        ClientRegistrationRepository repo,
        CustomOAuthParameters customizationParams
    ) {
        // Uses Spring Security's default authorization base URI, /oauth2/authorization, so
        // authorization requests keep the standard path.
        return new CustomOAuthRequestResolver(
            repo,
            OAuth2AuthorizationRequestRedirectFilter.DEFAULT_AUTHORIZATION_REQUEST_BASE_URI,
            customizationParams
        );
    }

    @Bean
    public JwtAuthenticationFilter jwtAuthenticationFilter(ExternalUserInfoProcessor externalUserInfoProcessor) {
        return new JwtAuthenticationFilter(externalUserInfoProcessor);
    }

    @Bean
    public FilterRegistrationBean<JwtAuthenticationFilter> jwtAuthenticationFilterRegistrationBean(
        JwtAuthenticationFilter jwtAuthenticationFilter
    ) {
        FilterRegistrationBean<JwtAuthenticationFilter> registration = new FilterRegistrationBean<>(jwtAuthenticationFilter);
        // A disabled registration stops Spring Boot from adding this filter bean to the servlet
        // container on its own, so the filter runs only where it is placed explicitly.
        registration.setEnabled(false);
        return registration;
    }
}
