/*
 * Answers a request that Spring Security denies for lack of permissions with a 403 status and a
 * JSON body holding a single message field. Each denial is logged at info level, and the
 * exception's stack trace is attached only when debug logging is on.
 */
package com.garravan.irt.shared.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

import tools.jackson.databind.ObjectMapper;

@Slf4j
public class RestAccessDeniedHandler implements AccessDeniedHandler {

    /**
     * Serialized once when the class loads, so each denial writes the same JSON text without
     * building a node per request.
     */
    private static final String RESPONSE_MESSAGE = new ObjectMapper().createObjectNode()
            .put("message", "Access Denied: Insufficient permissions in order to access this resource").toString();

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException {
        logAccessDeniedReason(accessDeniedException);
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setHeader("Content-Type", "application/json");
        response.getWriter().write(RESPONSE_MESSAGE);
    }

    private void logAccessDeniedReason(AccessDeniedException accessDeniedException) {
        if (log.isDebugEnabled()) {
            log.info("access denied, reason:" + accessDeniedException.getMessage(), accessDeniedException);
        } else {
            log.info("access denied, reason:" + accessDeniedException.getMessage());
        }
    }
}
