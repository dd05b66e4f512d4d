/*
 * Answers a request for a secured resource that has no valid authentication with a 401 status and
 * a JSON body holding a single message field. The message depends on a request attribute that
 * TokenAuthenticationFilter sets when a bearer token has expired. With that flag set, the client
 * is told its session expired; otherwise it is asked to log in.
 */
package com.garravan.irt.shared.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Returns UNAUTHORIZED status code with a JSON message.
 */
@Slf4j
public class RestAuthenticationEntryPoint implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        logAuthenticationRequiredInfoToLog(authException);
        String responseMessage = createResponseMessage(request);
        response.getWriter().write(responseMessage);
        response.setHeader("Content-Type", "application/json");
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
    }

    /**
     * Both branches log at info level; the stack trace is added only when trace logging is
     * enabled.
     */
    private void logAuthenticationRequiredInfoToLog(AuthenticationException authException) {
        if (log.isTraceEnabled()) {
            log.info(" authentication exception happened, reason: " + authException.getMessage(), authException);
        } else {
            log.info(" authentication exception happened, reason: " + authException.getMessage());
        }
    }

    private String createResponseMessage(HttpServletRequest request) throws JacksonException {
        // This key must match the literal that TokenAuthenticationFilter sets. A missing attribute
        // reads as null and yields the login message.
        Boolean isCredentialsExpiredFlagPresent = (Boolean) request.getAttribute("Credentials has been expired");
        String errorMsg;
        if (isCredentialsExpiredFlagPresent != null && isCredentialsExpiredFlagPresent) {
            errorMsg = "Your session has been expired";
            log.debug("Found credentials expired flag. Returning 'session expired' error message");
        } else {
            errorMsg = "Please login in order to access this resource";
        }
        // A new mapper is built on each call, and the output is always an object with only the
        // message field.
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode responseMessage = objectMapper.createObjectNode();
        responseMessage.put("message", errorMsg);
        return objectMapper.writeValueAsString(responseMessage);
    }

}
