/*
 * Servlet filter that acts only on the authorize endpoint and decides whether the caller may start
 * an MCP authorization. A constructor flag selects between two modes. Outside BTP mode, a request
 * without an authenticated user passes untouched, and an authenticated user must hold one of the
 * prefixed MCP role authorities. In BTP mode, a missing user is resolved from the bearer token and
 * installed in the security context. The user is then loaded by email from the user store and must
 * hold an MCP role, after which the context is replaced by a name-based authentication carrying
 * the stored roles. Rejections end the chain with 401 or 403.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Guards {@code /oauth2/authorize}: only users holding an MCP role may start an authorization.
 * <p>In BTP mode the caller is resolved from the bearer token when needed, authorized from the
 * IRT user store, and a name-based authentication built from the stored user is installed.
 */
@Slf4j
@RequiredArgsConstructor
public class McpConnectorAuthorizeGuardFilter extends OncePerRequestFilter {

    /**
     * Compared with the request URI after the context path is removed; getRequestURI excludes the
     * query string, but a trailing slash would not match.
     */
    private static final String AUTHORIZE_ENDPOINT = "/oauth2/authorize";

    /**
     * Role names an authenticated user must hold to acquire an MCP authorization.
     */
    private static final Set<String> MCP_ROLE_NAMES = Set.of(
        UserRole.IRT_MCP_READER.getName(),
        UserRole.IRT_ADMIN.getName(),
        UserRole.IRT_SUPER_USER.getName()
    );

    /**
     * Each role name gets the ROLE_ prefix, so the name of IRT_MCP_READER becomes "ROLE_" followed
     * by that name; these strings are compared with authority strings outside BTP mode.
     */
    private static final Set<String> MCP_ROLE_AUTHORITIES = MCP_ROLE_NAMES.stream()
        .map(roleName -> "ROLE_" + roleName)
        .collect(Collectors.toUnmodifiableSet());

    /**
     * {@code true} in BTP mode: the request is authorized from the IRT user store and
     * re-authenticated by the user's email.
     */
    private final boolean resolveRolesFromUserStore;

    /**
     * Queried only in BTP mode, by email.
     */
    private final UserSearchService userSearchService;

    /**
     * This field and the next two may be null when the filter is not in BTP mode; only the BTP
     * path reads them.
     */
    private final BearerTokenResolver bearerTokenResolver;
    private final JwtDecoder jwtDecoder;
    private final Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter;

    @Override
    protected boolean shouldNotFilter(@NonNull HttpServletRequest request) {
        // Only the authorize endpoint is guarded; the context path is stripped before matching.
        String contextPath = request.getContextPath();
        String requestUri = request.getRequestURI();
        // For example, with context path /irt the URI /irt/oauth2/authorize becomes
        // /oauth2/authorize and is filtered, while /irt/oauth2/token is skipped.
        if (contextPath != null && !contextPath.isBlank() && requestUri.startsWith(contextPath)) {
            requestUri = requestUri.substring(contextPath.length());
        }
        return !requestUri.equals(AUTHORIZE_ENDPOINT);
    }

    @Override
    protected void doFilterInternal(
        @NonNull HttpServletRequest request,
        @NonNull HttpServletResponse response,
        @NonNull FilterChain filterChain
    ) throws ServletException, IOException {
        // Null when the context holds no authentication, an unauthenticated one or an anonymous
        // one.
        Authentication currentAuthentication = getAuthenticatedNonAnonymousAuthentication();
        // Outside BTP mode without an authenticated user there is nothing to check here.
        if (!resolveRolesFromUserStore && currentAuthentication == null) {
            filterChain.doFilter(request, response);
            return;
        }

        Authentication effectiveAuthentication;
        if (resolveRolesFromUserStore) {
            Optional<Authentication> btpAuthentication =
                resolveBtpAuthentication(request, response, currentAuthentication);
            if (btpAuthentication.isEmpty()) {
                return; // 401 already sent
            }
            effectiveAuthentication = btpAuthentication.get();
        } else {
            effectiveAuthentication = currentAuthentication;
        }

        // In BTP mode the decision rests on roles from the user store rather than token
        // authorities, and a positive result also replaces the security context.
        boolean entitled = resolveRolesFromUserStore
            ? authorizeBtpUserAndPreparePersistableAuthentication(effectiveAuthentication)
            : hasMcpAuthority(effectiveAuthentication);
        if (!entitled) {
            log.warn("#doFilterInternal: refused authorize for user without MCP role: {}", effectiveAuthentication.getName());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "MCP connector access requires the IRTMcpReader role");
            return;
        }
        filterChain.doFilter(request, response);
    }

    private Authentication getAuthenticatedNonAnonymousAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return isAuthenticatedUser(authentication) ? authentication : null;
    }

    /**
     * Resolves the effective authentication for the authorize endpoint in BTP mode.
     *
     * <p>An existing non-anonymous authentication is used as is. Otherwise the bearer token is
     * decoded and converted, and the resulting authentication is installed in the security
     * context.
     *
     * @return the resolved authentication, or empty if a 401 was written to the response
     */
    private Optional<Authentication> resolveBtpAuthentication(
        HttpServletRequest request,
        HttpServletResponse response,
        Authentication currentAuthentication
    ) throws IOException {
        if (currentAuthentication != null) {
            return Optional.of(currentAuthentication);
        }
        try {
            String bearerToken = bearerTokenResolver.resolve(request);
            if (bearerToken == null) {
                log.warn("#resolveBtpAuthentication: no bearer token on BTP authorize request; rejecting");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Missing bearer token");
                return Optional.empty();
            }
            // Decoding failures raise JwtException, and conversion may raise
            // AuthenticationException; both are caught below and answered with 401.
            Jwt jwt = jwtDecoder.decode(bearerToken);
            Authentication jwtAuthentication = jwtAuthenticationConverter.convert(jwt);
            if (isAuthenticatedUser(jwtAuthentication)) {
                // Installing a new context lets later filters in this request see the token's user
                // without changing the previous context object.
                SecurityContextHolder.setContext(newContext(jwtAuthentication));
                return Optional.of(jwtAuthentication);
            }
            log.warn("#resolveBtpAuthentication: bearer token did not resolve to an authenticated user; rejecting");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid bearer token");
            return Optional.empty();
        } catch (JwtException | AuthenticationException exception) {
            log.warn("#resolveBtpAuthentication: invalid bearer token on BTP authorize request: {}",
                exception.getMessage());
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid bearer token");
            return Optional.empty();
        }
    }

    private boolean authorizeBtpUserAndPreparePersistableAuthentication(Authentication authentication) {
        // The name produced by AuthorizationUtils from the authentication name is the email key;
        // an unknown email means refusal.
        String email = AuthorizationUtils.getPrincipalName(authentication.getName());
        User user = userSearchService.getUserWithRolesByEmail(email);
        if (user == null) {
            return false;
        }
        // Stored roles are plain names without the ROLE_ prefix, so they are matched against
        // MCP_ROLE_NAMES.
        boolean userHasMcpRole = user.getUserRoles().stream().anyMatch(MCP_ROLE_NAMES::contains);
        if (!userHasMcpRole) {
            return false;
        }

        // On success the JWT-based authentication is swapped for one built from the stored user,
        // so downstream authorization-server code sees the user's email and stored roles.
        SecurityContextHolder.setContext(newContext(createPersistableAuthentication(user)));
        return true;
    }

    private Authentication createPersistableAuthentication(User user) {
        // Name-based authentication carrying the user's stored roles as authorities.
        List<GrantedAuthority> authorities = user.getUserRoles().stream()
            .map(roleName -> (GrantedAuthority) new SimpleGrantedAuthority("ROLE_" + roleName))
            .toList();
        // The three-argument constructor marks the token as authenticated; the credentials are
        // null and the principal is the stored email.
        return new UsernamePasswordAuthenticationToken(user.getEmail(), null, authorities);
    }

    private boolean hasMcpAuthority(Authentication authentication) {
        // Only an exact string match counts, such as ROLE_ plus an MCP role name; an authority
        // without the prefix is not accepted.
        return authentication.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .anyMatch(MCP_ROLE_AUTHORITIES::contains);
    }

    private boolean isAuthenticatedUser(Authentication authentication) {
        // The instanceof check is needed because anonymous tokens report themselves as
        // authenticated.
        return authentication != null
            && authentication.isAuthenticated()
            && !(authentication instanceof AnonymousAuthenticationToken);
    }

    private SecurityContext newContext(Authentication authentication) {
        SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
        securityContext.setAuthentication(authentication);
        return securityContext;
    }
}
