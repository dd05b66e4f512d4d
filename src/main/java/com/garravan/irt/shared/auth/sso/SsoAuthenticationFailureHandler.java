package com.garravan.irt.shared.auth.sso;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * After a failed SSO logon: sends the browser back to the web app's login page with the reason.
 */
@Slf4j
public class SsoAuthenticationFailureHandler implements AuthenticationFailureHandler {

    static final String TARGET_URL_FORMAT = "/#/login?ssoError=%s";

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception)
        throws IOException {
        log.warn("SSO logon failed: {}", exception.getMessage());
        String reason = URLEncoder.encode(String.valueOf(exception.getMessage()), StandardCharsets.UTF_8);
        response.sendRedirect(request.getContextPath() + String.format(TARGET_URL_FORMAT, reason));
    }
}
