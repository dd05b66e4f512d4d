/*
 * Builds the HTTP security for the on-premise deployment as three filter chains: a chain that lets
 * static resources through, a development-only chain for the admin and actuator endpoints, and a
 * catch-all chain for everything else. The catch-all chain reads the application's feature state
 * once while it is built. That state decides the instance-monitoring rules and whether form login,
 * SSO login or the JWT resource server is added. Spring picks the first chain whose security
 * matcher fits a request, using the @Order values, so the resource chain wins over the others for
 * any path it matches.
 */
package com.garravan.irt.config.security;

import com.garravan.irt.ai.infrastructure.config.McpAuthCaptureFilter;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorEnablement;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorProperties;
import com.garravan.irt.ai.infrastructure.mcpconnector.web.McpConnectorProtectedResourceMetadataController;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.CustomBearerTokenResolver;
import com.garravan.irt.shared.auth.JwtAuthenticationFilter;
import com.garravan.irt.shared.auth.RestAccessDeniedHandler;
import com.garravan.irt.shared.auth.RestAuthenticationEntryPoint;
import com.garravan.irt.shared.auth.TokenAuthenticationFilter;
import com.garravan.irt.shared.auth.sso.CustomOAuthRequestResolver;
import com.garravan.irt.shared.auth.sso.SsoAuthenticationFailureHandler;
import com.garravan.irt.shared.auth.sso.SsoSuccessfulAuthHandler;
import com.garravan.irt.shared.configuration.SecurityConfigUtils;
import com.sap.cloud.security.spring.config.IdentityServicesPropertySourceFactory;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.security.autoconfigure.web.servlet.PathRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Holds the collaborators that the filterChain bean wires into the catch-all chain; the other two
 * chains use none of these fields.
 */
@Slf4j
@PropertySource(factory = IdentityServicesPropertySourceFactory.class, ignoreResourceNotFound = true, value = "")
public class OnPremiseWebSecurityConfig {

  private final SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler;

  private final TokenAuthenticationFilter tokenAuthenticationFilter;

  private final JwtAuthenticationFilter jwtAuthenticationFilter;

  private final SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler;

  /**
   * Is null when server.ssl.key-store is not set, because of the #{null} default; it is only
   * written to the log when SSO login is enabled.
   */
  private final String keystorePath;

  private final SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler;

  private final AppConfigService appConfigService;

  private final CustomOAuthRequestResolver customOAuthRequestResolver;

  private final Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter;

  private final boolean enableInstanceMonitoring;

  private final McpAuthCaptureFilter mcpAuthCaptureFilter;

  private final McpConnectorProperties mcpConnectorProperties;

  /**
   * Used only to check, at build time, whether the MCP connector is enabled.
   */
  private final Environment environment;

  public OnPremiseWebSecurityConfig(
      SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler,
      TokenAuthenticationFilter tokenAuthenticationFilter,
      JwtAuthenticationFilter jwtAuthenticationFilter,
      SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler,
      @Value("${server.ssl.key-store:#{null}}") String keystorePath,
      SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler,
      AppConfigService appConfigService,
      CustomOAuthRequestResolver oAuthRequestResolver,
      @Autowired(required = false) Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter,
      @Value("${irt.config.instance-monitoring.enabled:false}") boolean enableInstanceMonitoring,
      McpAuthCaptureFilter mcpAuthCaptureFilter,
      McpConnectorProperties mcpConnectorProperties,
      Environment environment
  ) {
    this.customAuthenticationSuccessHandler = customAuthenticationSuccessHandler;
    this.tokenAuthenticationFilter = tokenAuthenticationFilter;
    this.jwtAuthenticationFilter = jwtAuthenticationFilter;
    this.ssoSuccessfulAuthHandler = ssoSuccessfulAuthHandler;
    this.keystorePath = keystorePath;
    this.ssoAuthenticationFailureHandler = ssoAuthenticationFailureHandler;
    this.appConfigService = appConfigService;
    this.customOAuthRequestResolver = oAuthRequestResolver;
    this.jwtAuthenticationConverter = jwtAuthenticationConverter;
    this.enableInstanceMonitoring = enableInstanceMonitoring;
    this.mcpAuthCaptureFilter = mcpAuthCaptureFilter;
    this.mcpConnectorProperties = mcpConnectorProperties;
    this.environment = environment;
  }

  @Bean
  public SecurityFilterChain filterChain(HttpSecurity http) {
    // The feature state is read once here, so changes made to it after startup do not change this
    // chain's rules or login setup.
    AppConfigDto featuresState = appConfigService.getFeaturesState();

    // Matches every path, so this chain receives any request that the resources chain and the
    // development admin chain did not take.
    HttpSecurity rootSecurityConfig = http
        .securityMatcher((new OrRequestMatcher(SecurityConfigUtils.pathMatchers("/**"))));

    // No HTTP session is created. An unauthenticated request to any path goes to
    // RestAuthenticationEntryPoint, and a denied request goes to RestAccessDeniedHandler.
    rootSecurityConfig
        .sessionManagement(sessionManagementCustomizer -> sessionManagementCustomizer
            .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
        .exceptionHandling(exceptionHandlingCustomizer -> exceptionHandlingCustomizer.defaultAuthenticationEntryPointFor(
            new RestAuthenticationEntryPoint(),
            PathPatternRequestMatcher.withDefaults().matcher("/**"))
            .accessDeniedHandler(new RestAccessDeniedHandler()))
    ;

    rootSecurityConfig
        .authorizeHttpRequests(authorizeRequestsConfig -> {

              // The container's error dispatch (after an exception or sendError on a request that
              // already passed this chain) carries no authentication in a stateless chain; it is let
              // through so the client gets the real status and body, not 401.
              authorizeRequestsConfig
                  .requestMatchers(SecurityConfigUtils.errorDispatchNotCausedByAuthenticationFailure())
                  .permitAll();

              // Instance monitoring has three outcomes: admin-only in BTP_MODE, partly public with
              // an admin-only remainder in other modes, or fully denied when the flag is off.
              if (enableInstanceMonitoring) {
                if (featuresState.getLogonMode() == LogonMode.BTP_MODE) {
                  authorizeRequestsConfig
                      .requestMatchers(SecurityConfigUtils.pathMatchers("/instance-monitoring/**"))
                      .hasRole("IRTAdmin");
                } else {
                  authorizeRequestsConfig
                      .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/instance-monitoring"))
                      .permitAll()

                      .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.POST, "/instance-monitoring/backend/login"))
                      .permitAll()

                      .requestMatchers(SecurityConfigUtils.pathMatchers("/instance-monitoring/**"))
                      .hasRole("IRTAdmin")
                  ;
                }
              } else {
                // These requests are denied even when the caller is authenticated, because this
                // rule comes before anyRequest().authenticated().
                authorizeRequestsConfig
                    .requestMatchers(SecurityConfigUtils.pathMatchers("/instance-monitoring/**"))
                    .denyAll();
              }

              authorizeRequestsConfig
                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/", "/index.html"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/health"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers("/login"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers("/restart"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers("/oauth/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers("/login/oauth2/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/swagger-ui/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/v3/api-docs/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/swagger-resources/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/webjars/**"))
                  .permitAll()

                  .requestMatchers(
                      SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/public/configuration/features"))
                  .permitAll()

                  // Protected resource metadata is fetched by clients before they authenticate.
                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/.well-known/oauth-protected-resource"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.POST, "/connect/register"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/restart"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/actuator/hawtio"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/actuator/hawtio/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/actuator/loggers"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/actuator/loggers/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/scenario-mapping/{tokenId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/anonymization-variables/{tokenId}"))
                  .permitAll()

                  .requestMatchers(
                      SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/message/groovy-script/{tokenId}"))
                  .permitAll()

                  .requestMatchers(
                      SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/message/test-data/{tokenId}"))
                  .permitAll()

                  .requestMatchers(
                      SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/test-run-result/groovy-script/{tokenId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/test-case/groovy-scripts-test-data/{tokenId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/ctt/agent/{agentId}/operation-mapping-usage/report/{tokenId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/tracked-object/simplified-iFlow-payload/{tokenId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/tracked-object/{platform}/message-mappings-comparison-report/{tokenId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/tracked-object/{platform}/message-mapping-report/{tokenId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/tracked-object/reports/cpi-iflow/message-mappings-diff-report/{tokenId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/ticket/report/{reportId}"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.GET, "/api/idp/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.POST, "/api/api-proxy/record-messages"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers(HttpMethod.DELETE, "/tokens/revoke"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers("/api/v1/**"))
                  .permitAll()

                  // MCP endpoints are open at this layer.
                  .requestMatchers(SecurityConfigUtils.pathMatchers("/api/mcp/**"))
                  .permitAll()

                  .requestMatchers(SecurityConfigUtils.pathMatchers("/api/**"))
                  .hasAnyRole(Arrays.stream(UserRole.values()).map(UserRole::getName).toArray(String[]::new))

                  .anyRequest()
                  .authenticated();
            }
        );

    // The chain is stateless and keeps no CSRF token, so POST endpoints such as /login and
    // /connect/register get no CSRF check.
    rootSecurityConfig
        .csrf(csrfCustomizer -> csrfCustomizer.disable());

    rootSecurityConfig
        .headers(headersCustomizer -> {
          // An empty customizer keeps the default X-XSS-Protection header writer and its default
          // settings.
          headersCustomizer.xssProtection(xssCustomizer -> {});
          // This writer runs for each response of this chain and chooses headers by a prefix test
          // on the request URI, which does not include the query string.
          headersCustomizer.addHeaderWriter((request, response) -> {

            // API and token endpoints send no referrer at all.
            if (StringUtils.startsWithAny(request.getRequestURI(), "/api/v1", "/oauth/token")) {
              response.setHeader("Referrer-Policy", "no-referrer");
            } else {
              // Instance-monitoring pages get the cross-origin headers below but no
              // Content-Security-Policy. For example, /instance-monitoring/app gets no CSP, while
              // /app gets it.
              if (!request.getRequestURI().startsWith("/instance-monitoring")) {
                response.setHeader("Content-Security-Policy", "style-src 'self' https://fonts.googleapis.com; script-src 'self'; img-src 'self'; object-src 'none'; frame-ancestors 'none'");
              }
              // Every path that is not under /api/v1 or /oauth/token gets this referrer policy
              // together with the cross-origin isolation headers. For example, /api/test does not
              // start with /api/v1, so it gets these headers and the CSP.
              response.setHeader("Referrer-Policy", "strict-origin-when-cross-origin");
              response.setHeader("Cross-Origin-Embedder-Policy", "require-corp");
              response.setHeader("Cross-Origin-Opener-Policy", "same-origin");
              response.setHeader("Cross-Origin-Resource-Policy", "same-origin");
              response.setHeader("X-Permitted-Cross-Domain-Policies", "none");
            }
          });
        });

    // Form login posts credentials to /login with the user name in the email parameter. A failed
    // login answers 401 with the reason phrase and does not redirect. The login page is a
    // client-side route under /#/login.
    if (featuresState.isFormLogonEnabled()) {
        log.info("enabling formLogon,  logonMode is : {}",featuresState.getLogonMode());
        // The token filter is placed after UsernamePasswordAuthenticationFilter; the SSO branch
        // below uses the same placement.
        http.addFilterAfter(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
            .formLogin(formLoginCustomizer -> formLoginCustomizer.loginPage("/#/login")
                .loginProcessingUrl("/login")
                .usernameParameter("email")
                .successHandler(customAuthenticationSuccessHandler)
                .failureHandler((request, response, exception) ->
                    response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase())));
    }
    // SSO uses OAuth2 login. The custom resolver builds the authorization request, and the SSO
    // handlers take over after success or failure.
    if (featuresState.isSsoLogonEnabled()) {
        log.info("enabling SSO login, keystore path: {}, logon mode: {}", keystorePath, featuresState.getLogonMode());
        http.addFilterAfter(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
            .oauth2Login(oauth2LoginCustomizer -> oauth2LoginCustomizer.authorizationEndpoint(authorizationEndpointCustomizer -> authorizationEndpointCustomizer.authorizationRequestResolver(customOAuthRequestResolver))
                .successHandler(ssoSuccessfulAuthHandler)
                .failureHandler(ssoAuthenticationFailureHandler));
    }

    // This calls equals on the logon mode, so the feature state must provide a non-null mode for
    // the chain to build.
    if (featuresState.getLogonMode().equals(LogonMode.BTP_MODE)) {
        log.info("BTP_MODE is on");
        // The token filter runs before bearer-token authentication and the JWT filter runs after
        // it, so each sees the request on its side of JWT validation.
        http.addFilterBefore(tokenAuthenticationFilter, BearerTokenAuthenticationFilter.class)
            .addFilterAfter(jwtAuthenticationFilter, BearerTokenAuthenticationFilter.class)
            .oauth2ResourceServer(oauth2ResourceServerCustomizer ->
            {
              // Bearer tokens are read by CustomBearerTokenResolver. Failures go to the same REST
              // entry point as the rest of the chain, and validated JWTs are turned into
              // authentications by the injected converter.
              oauth2ResourceServerCustomizer
                  .authenticationEntryPoint(new RestAuthenticationEntryPoint())
                  .bearerTokenResolver(new CustomBearerTokenResolver())
                  .jwt(jwtCustomizer -> jwtCustomizer.jwtAuthenticationConverter(jwtAuthenticationConverter));

              // When the MCP connector is enabled, the protected resource metadata is replaced
              // with the connector's own metadata.
              if (McpConnectorEnablement.isEnabled(environment)) {
                // This runs only in BTP_MODE and only when the connector is enabled; otherwise the
                // resource server serves its default metadata.
                oauth2ResourceServerCustomizer.protectedResourceMetadata(prmCustomizer -> prmCustomizer
                    .protectedResourceMetadataCustomizer(metadata -> metadata.claims(claims -> {
                      // The default claims are cleared first, so the response holds only the keys
                      // that buildMetadata returns.
                      claims.clear();
                      claims.putAll(McpConnectorProtectedResourceMetadataController.buildMetadata(mcpConnectorProperties));
                    })));
              }
            }
          );
    }

    // This filter is added in every logon mode and is positioned relative to the slot of
    // BearerTokenAuthenticationFilter in the filter order.
    http.addFilterAfter(mcpAuthCaptureFilter, BearerTokenAuthenticationFilter.class);

    return http.build();
  }

  @Bean
  @Order(1)
  @Profile("development")
  public SecurityFilterChain springBootAdminSecurityFilterChain(HttpSecurity http) throws Exception {
    // Requests matching these paths are permitted without authentication, and the chain keeps no
    // security context, session, saved request or CSRF token.
    http
      .securityMatcher(new OrRequestMatcher(SecurityConfigUtils.pathMatchers(
        "/admin",
        "/admin/**",

        "/actuator/**",

        "/instances",
        "/instances/**"

      )))
      .authorizeHttpRequests(httpAuthConfig -> httpAuthConfig.anyRequest().permitAll())
      .requestCache(requestCacheCustomizer -> requestCacheCustomizer.disable())
      .csrf(csrfCustomizer -> csrfCustomizer.disable())
      .securityContext(securityContextCustomizer -> securityContextCustomizer.disable())
      .sessionManagement(sessionManagementCustomizer -> sessionManagementCustomizer.disable());

    return http.build();
  }

  @Bean
  @Order(0)
  public SecurityFilterChain resources(HttpSecurity http) throws Exception {
    // Security context, sessions, the request cache and CSRF are all disabled, so serving these
    // resources does no authentication work.
    http
      .securityMatcher(new OrRequestMatcher(resourcesToIgnore()))
      .authorizeHttpRequests(httpAuthConfig -> httpAuthConfig.anyRequest().permitAll())
      .requestCache(requestCacheCustomizer -> requestCacheCustomizer.disable())
      .csrf(csrfCustomizer -> csrfCustomizer.disable())
      .securityContext(securityContextCustomizer -> securityContextCustomizer.disable())
      .sessionManagement(sessionManagementCustomizer -> sessionManagementCustomizer.disable());
    return http.build();
  }

  /**
   * Collects every matcher for the resources chain. The chain joins them with OrRequestMatcher, so
   * one match is enough and the order of the array does not matter.
   */
  private RequestMatcher[] resourcesToIgnore() {
    // Covers Spring Boot's common static resource locations.
    RequestMatcher requestMatcherWithCommonLocations = PathRequest
        .toStaticResources()
        .atCommonLocations();

    // The lookahead leaves out anything under instance-monitoring/backend/, and each pattern
    // allows an optional query suffix. For example, /instance-monitoring/app/main.js?v=3 matches,
    // but /instance-monitoring/backend/main.js does not. Here woff2? accepts both .woff and
    // .woff2.
    RequestMatcher[] imRegexMatchers = SecurityConfigUtils.regexMatchers(
        "/instance-monitoring/(?!backend/)[^?]*\\.html(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.js(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.png(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.svg(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.xml(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.json(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.properties(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.css(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.woff2?(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.ttf(\\?.*)?$",
        "/instance-monitoring/(?!backend/)[^?]*\\.ico(\\?.*)?$"
    );

    RequestMatcher cpiTestingMock = PathPatternRequestMatcher.withDefaults().matcher("/api/cpi-testing-mock-data/step/{stepId}");

    // Two fixed pages that the general regexes below do not cover, because those need a nested
    // path for .html.
    RequestMatcher[] imStandaloneRequestMatchers = new RequestMatcher[]{
        PathPatternRequestMatcher.withDefaults().matcher("/swagger-ui.html"),
        PathPatternRequestMatcher.withDefaults().matcher("/offline-404.html")
    };

    // Paths under api/ and instance-monitoring/ are left out. The first pattern needs at least one
    // inner slash, so /docs/page.html matches and /page.html does not. The font pattern accepts
    // only .woff2 here, so /fonts/a.woff does not match.
    RequestMatcher[] regexMatchers = SecurityConfigUtils.regexMatchers(
        "/(?!api/|instance-monitoring/)[^?]+/[^?]+\\.html",
        "^/(?!api/|instance-monitoring/)[^?]*\\.js(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.png(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.svg(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.xml(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.json(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.properties(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.css(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.woff2(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.ttf(\\?.*)?$",
        "^/(?!api/|instance-monitoring/)[^?]*\\.ico(\\?.*)?$"
    );

    // The result holds the common-location matcher, the mock-data matcher, the instance-monitoring
    // regexes, the two fixed pages and the general regexes.
    return ArrayUtils.addAll(
        new RequestMatcher[]{
            requestMatcherWithCommonLocations,
            cpiTestingMock
        },
        ArrayUtils.addAll(
            imRegexMatchers,
            ArrayUtils.addAll(
                imStandaloneRequestMatchers,
                regexMatchers
            )));
  }
}
