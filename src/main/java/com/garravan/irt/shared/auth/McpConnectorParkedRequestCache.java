package com.garravan.irt.shared.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.springframework.security.web.savedrequest.HttpSessionRequestCache;

/**
 * Session request cache for the MCP connector's authorize request: also records when the request
 * was parked, so McpConnectorAuthorizeReentry resumes it only while it is fresh.
 */
public class McpConnectorParkedRequestCache extends HttpSessionRequestCache {

    @Override
    public void saveRequest(HttpServletRequest request, HttpServletResponse response) {
        super.saveRequest(request, response);
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.setAttribute(McpConnectorAuthorizeReentry.PARKED_AT_SESSION_KEY, System.currentTimeMillis());
        }
    }
}
