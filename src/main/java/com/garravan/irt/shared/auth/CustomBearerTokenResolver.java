package com.garravan.irt.shared.auth;

import com.garravan.irt.shared.auth.utils.TokenUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;
import org.springframework.security.oauth2.server.resource.web.DefaultBearerTokenResolver;

/**
 * Hands only JWT bearer tokens to the resource server; the application's opaque session tokens are
 * left to TokenAuthenticationFilter.
 */
public class CustomBearerTokenResolver implements BearerTokenResolver {

    private final DefaultBearerTokenResolver defaultResolver = new DefaultBearerTokenResolver();

    @Override
    public String resolve(HttpServletRequest request) {
        String token = defaultResolver.resolve(request);
        return TokenUtils.isJwtToken(token) ? token : null;
    }
}
