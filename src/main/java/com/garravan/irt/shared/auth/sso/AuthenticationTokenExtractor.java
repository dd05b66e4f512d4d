package com.garravan.irt.shared.auth.sso;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Reads the user's email, name and roles from an external authentication (OAuth 2.0 logon or JWT)
 * with the claim names of the SSO settings.
 */
public class AuthenticationTokenExtractor {

    private final CustomOAuthParameters customOAuthParameters;

    public AuthenticationTokenExtractor(CustomOAuthParameters customOAuthParameters) {
        this.customOAuthParameters = customOAuthParameters;
    }

    /**
     * Falls back to the authentication's name when the email claim is missing.
     */
    public String extractEmail(Authentication authentication) {
        String email = stringClaim(authentication, customOAuthParameters.getEmailAttribute());
        return StringUtils.isNotBlank(email) ? email : authentication.getName();
    }

    public String extractName(Authentication authentication) {
        String name = stringClaim(authentication, customOAuthParameters.getNameAttribute());
        return StringUtils.isNotBlank(name) ? name : extractEmail(authentication);
    }

    /**
     * The roles claim may be a list or a space/comma separated string; without it, the default
     * roles of the settings apply.
     */
    public List<String> extractRoles(Authentication authentication) {
        Object value = claims(authentication).get(customOAuthParameters.getRolesAttribute());
        List<String> roles;
        if (value instanceof Collection<?> collection) {
            roles = collection.stream().map(String::valueOf).filter(StringUtils::isNotBlank).toList();
        } else if (value instanceof String text && StringUtils.isNotBlank(text)) {
            roles = Arrays.stream(text.split("[\\s,]+")).filter(StringUtils::isNotBlank).toList();
        } else {
            roles = List.of();
        }
        return roles.isEmpty() ? List.copyOf(customOAuthParameters.getDefaultRoles()) : roles;
    }

    /**
     * The client registration id of an OAuth 2.0 logon, or null for other authentications.
     */
    public String extractClientRegistrationId(Authentication authentication) {
        if (authentication instanceof OAuth2AuthenticationToken oauthToken) {
            return oauthToken.getAuthorizedClientRegistrationId();
        }
        return null;
    }

    private String stringClaim(Authentication authentication, String claimName) {
        Object value = claims(authentication).get(claimName);
        return value != null ? String.valueOf(value) : null;
    }

    private Map<String, Object> claims(Authentication authentication) {
        if (authentication instanceof JwtAuthenticationToken jwtToken) {
            return jwtToken.getToken().getClaims();
        }
        if (authentication.getPrincipal() instanceof OAuth2User oauth2User) {
            return oauth2User.getAttributes();
        }
        return Map.of();
    }
}
