package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.shared.auth.sso.ExternalUserInfoProcessor;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs after the JWT bearer token has been validated: replaces the JWT authentication with the
 * application's own authentication of the matching local user.
 */
@Slf4j
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final ExternalUserInfoProcessor externalUserInfoProcessor;

    public JwtAuthenticationFilter(ExternalUserInfoProcessor externalUserInfoProcessor) {
        this.externalUserInfoProcessor = externalUserInfoProcessor;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof JwtAuthenticationToken jwtAuthentication && jwtAuthentication.isAuthenticated()) {
            IrtAuthenticationToken irtAuthentication = externalUserInfoProcessor.process(jwtAuthentication);
            log.debug("JWT of {} mapped to the local user", irtAuthentication.getName());
            SecurityContextHolder.getContext().setAuthentication(irtAuthentication);
        }
        filterChain.doFilter(request, response);
    }
}
