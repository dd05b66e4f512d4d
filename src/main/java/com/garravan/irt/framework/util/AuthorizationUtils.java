package com.garravan.irt.framework.util;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * Questions about the authenticated user of the current thread.
 */
public final class AuthorizationUtils {

    private static final String ROLE_PREFIX = "ROLE_";
    private static final String SCOPE_PREFIX = "SCOPE_";
    private static final String ADMIN_ROLE = "IRTAdmin";

    private AuthorizationUtils() {
    }

    /**
     * True when the current user holds exactly this authority, e.g. "ROLE_IRTAdmin".
     */
    public static boolean isAuthorityGranted(String authority) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated() || authority == null) {
            return false;
        }
        return authentication.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .anyMatch(authority::equals);
    }

    /**
     * True when the current user holds the role, given without its "ROLE_" prefix.
     */
    public static boolean hasRole(String role) {
        return role != null && isAuthorityGranted(role.startsWith(ROLE_PREFIX) ? role : ROLE_PREFIX + role);
    }

    /**
     * True when the current token grants the OAuth scope, e.g. "mcp:read": as the MCP connector
     * stores it (the scope itself) or as a Spring resource server grants it ("SCOPE_" + scope).
     */
    public static boolean hasScope(String scope) {
        return scope != null && (isAuthorityGranted(scope) || isAuthorityGranted(SCOPE_PREFIX + scope));
    }

    public static boolean isAdmin() {
        return hasRole(ADMIN_ROLE);
    }

    /**
     * Name of the current user, or null when nobody is authenticated.
     */
    public static String getPrincipalName() {
        return getPrincipalName(SecurityContextHolder.getContext().getAuthentication());
    }

    /**
     * The user's e-mail when the principal is a token that carries one ("email" or "user_name"
     * claim), else the authentication's name.
     */
    public static String getPrincipalName(Authentication authentication) {
        if (authentication == null) {
            return null;
        }
        if (authentication.getPrincipal() instanceof Jwt jwt) {
            String email = StringUtils.firstNonBlank(jwt.getClaimAsString("email"), jwt.getClaimAsString("user_name"));
            if (email != null) {
                return getPrincipalName(email);
            }
        }
        return getPrincipalName(authentication.getName());
    }

    /**
     * Normalizes a principal name: surrounding whitespace is removed and a blank name gives null.
     */
    public static String getPrincipalName(String name) {
        return StringUtils.trimToNull(Objects.toString(name, null));
    }
}
