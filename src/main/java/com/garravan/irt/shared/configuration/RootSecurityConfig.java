/*
 * Spring bean definitions for the application's authentication stack, with two providers for IRT
 * user logins and API keys. The providers share one BCrypt encoder. Token storage is built over
 * JDBC and checked with a passphrase-based ChecksumVerifier. The token service combines that store
 * with single-logout and SSO revocation handlers and the configured logon mode. Two servlet filter
 * registrations are declared, one URL rewrite filter and one token filter kept out of automatic
 * container registration. The AuthenticationManager is built only from the primary provider, and a
 * fallback ClientRegistrationRepository is supplied when its condition matches.
 */
package com.garravan.irt.shared.configuration;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.shared.auth.AccessTokensRepository;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.shared.auth.ApiClientsUserDetailsService;
import com.garravan.irt.shared.auth.ChecksumVerifier;
import com.garravan.irt.shared.auth.ContextAwareDaoAuthenticationProvider;
import com.garravan.irt.shared.auth.IrtUrlRewriteFilter;
import com.garravan.irt.shared.auth.OAuthClientsAreNotConfiguredCondition;
import com.garravan.irt.shared.auth.TokenAuthenticationFilter;
import com.garravan.irt.shared.auth.config.SessionTimeoutProperties;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.garravan.irt.shared.auth.sso.RevokeSsoSessionHandler;
import com.garravan.irt.shared.auth.sso.SloLogoutHandler;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

@Slf4j
@EnableConfigurationProperties(SessionTimeoutProperties.class)
public class RootSecurityConfig {

    /**
     * Defaults to LOCAL_USERS and is used only when building the token service.
     */
    private final String logonMode;
    /**
     * Defaults to true; false keeps the URL rewrite filter out of the servlet container.
     */
    private final boolean enableUrlRewriteFilter;

    public RootSecurityConfig(
        @Value("${irt.logon-mode:LOCAL_USERS}") String logonMode,
        @Value("${irt.config.enable-url-rewrite-filter:true}") boolean enableUrlRewriteFilter
    ) {
        this.logonMode = logonMode;
        this.enableUrlRewriteFilter = enableUrlRewriteFilter;
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt with default settings; both DAO providers use this encoder, so stored user
        // passwords and API-client secrets must be BCrypt hashes.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public ChecksumVerifier checksumVerifier(
        @Value("${irt.auth.session-digest-passphrase}") String secretKey
    ) {
        return new ChecksumVerifier(secretKey);
    }

    @Bean
    public AccessTokensRepository customTokenStore(
        DataSource dataSource,
        ChecksumVerifier checksumVerifier,
        SessionTimeoutProperties sessionTimeoutProperties
    ) {
        // A JdbcTemplate is created over the shared DataSource here instead of being injected as a
        // bean.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        return new AccessTokensRepository(jdbcTemplate, checksumVerifier, sessionTimeoutProperties);
    }

    @Bean
    public SloLogoutHandler sloLogoutHandler() {
        return new SloLogoutHandler();
    }

    @Bean
    public RevokeSsoSessionHandler revokeSsoSessionHandler(
        RestTemplateBuilder restTemplateBuilder,
        ClientRegistrationRepository clientRegistrationRepository
    ) {
        // Receives either the application's configured client registrations or the fallback
        // repository defined at the bottom.
        return new RevokeSsoSessionHandler(restTemplateBuilder, clientRegistrationRepository);
    }

    @Bean
    public AccessTokensService tokenService(
        AccessTokensRepository accessTokensRepository,
        CustomOAuthParameters customOAuthParams,
        SloLogoutHandler sloLogoutHandler,
        RevokeSsoSessionHandler revokeSsoSessionHandler,
        ApplicationEventPublisher appEventPublisher
    ) {
        // logonMode from the constructor property flows into the token service here.
        return new AccessTokensService(
            accessTokensRepository,
            customOAuthParams,
            sloLogoutHandler,
            revokeSsoSessionHandler,
            appEventPublisher,
            logonMode
        );
    }

    @Bean
    public FilterRegistrationBean<IrtUrlRewriteFilter> irtUrlRewriteFilterRegistrationBean(
        @Value("classpath:/urlrewrite.xml") Resource urlRewriteConfigResource
    ) {
        FilterRegistrationBean<IrtUrlRewriteFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new IrtUrlRewriteFilter(urlRewriteConfigResource));
        // Matches "/irt" itself and every path below it.
        registration.addUrlPatterns("/irt", "/irt/*");
        // Lower order values run earlier in the servlet filter chain, so this filter runs ahead of
        // registrations with larger orders.
        registration.setOrder(-100);
        // A disabled registration stays a bean but the container does not install the filter.
        registration.setEnabled(enableUrlRewriteFilter);
        return registration;
    }

    @Bean
    public TokenAuthenticationFilter tokenAuthenticationFilter(AccessTokensService accessTokensService) {
        return new TokenAuthenticationFilter(accessTokensService);
    }

    @Bean
    //Such registration bean for TokenAuthenticationFilter is needed to prevent its duplication of autoregistration in Spring.
    public FilterRegistrationBean<TokenAuthenticationFilter> tokenAuthenticationFilterRegistrationBean(TokenAuthenticationFilter filter) {
        FilterRegistrationBean<TokenAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        // Spring Boot will not add the filter bean to the servlet container, though the bean
        // itself remains available for injection.
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public ApiClientsUserDetailsService apiClientsUserDetailsService(IrtOauthClientMapper mapper) {
        return new ApiClientsUserDetailsService(mapper);
    }

    @Bean
    @Qualifier("apiKeyAuthProvider")
    public DaoAuthenticationProvider apiKeyAuthProvider(
        ApiClientsUserDetailsService apiClientsUserDetailsService,
        PasswordEncoder passwordEncoder,
        ApplicationEventPublisher eventPublisher,
        Environment env
    ) throws Exception {
        // Tagged with API_KEY and backed by API-client details; the qualifier lets injection
        // points pick this provider by name "apiKeyAuthProvider".
        DaoAuthenticationProvider clientsAuthProvider = new ContextAwareDaoAuthenticationProvider(
            apiClientsUserDetailsService, eventPublisher, env, AccountType.API_KEY
        );
        clientsAuthProvider.setPasswordEncoder(passwordEncoder);
        // Runs the provider's own initialization checks now, before the bean is returned.
        clientsAuthProvider.afterPropertiesSet();
        return clientsAuthProvider;
    }

    /**
     * Primary, so it is the provider chosen where one DaoAuthenticationProvider is injected
     * without a qualifier, as in authenticationManager.
     */
    @Bean
    @Primary
    public DaoAuthenticationProvider daoAuthenticationProvider(
        @Qualifier("garravanUserDetailsService") UserDetailsService userDetailsService,
        PasswordEncoder passwordEncoder,
        ApplicationEventPublisher eventPublisher,
        Environment environment
    ) {
        // Tagged with IRT_USER and backed by the user details service qualified as
        // "garravanUserDetailsService".
        DaoAuthenticationProvider daoAuthenticationProvider = new ContextAwareDaoAuthenticationProvider(
            userDetailsService, eventPublisher, environment, AccountType.IRT_USER
        );
        daoAuthenticationProvider.setPasswordEncoder(passwordEncoder);
        return daoAuthenticationProvider;
    }

    @Bean
    public AuthenticationManager authenticationManager(
        DaoAuthenticationProvider authenticationProvider
    ) {
        // The manager holds only the primary IRT-user provider; the API-key provider is not part
        // of it.
        return new ProviderManager(authenticationProvider);
    }

    @Bean
    @Conditional(OAuthClientsAreNotConfiguredCondition.class)
    public ClientRegistrationRepository dummyClientsRegistrationRepo() {
        // Registered only when the condition matches; the lambda returns null for every
        // registration id, so a ClientRegistrationRepository bean still exists for the revoke
        // handler.
        return (registrationId) -> null;
    }

}
