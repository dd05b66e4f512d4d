/*
 * Guards every request to /api/mcp and below, after the servlet context path is removed. It first
 * demands a non-anonymous authentication, answering 401 with a Bearer challenge, then resolves the
 * MCP profile through the scope check, answering 403 on denial. With an Mcp-Session-Id header, a
 * DELETE must pass the ownership check and removes the stored entry, while other methods must be
 * accepted by the store. After the rest of the chain runs, a session ID newly set on the response
 * is stored against the same profile, so the store links that session to the principal that opened
 * it.
 */
package com.garravan.irt.ai.infrastructure.config;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorEnablement;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorProperties;
import com.garravan.irt.ai.infrastructure.mcpconnector.web.McpConnectorProtectedResourceMetadataController;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Guards MCP requests: rejects unauthenticated or unauthorized requests, checks MCP session
 * ownership and stores the resolved authorization profile in the {@link McpSessionAuthStore}
 * under the request's or response's session ID.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class McpAuthCaptureFilter extends OncePerRequestFilter {

    private static final String MCP_ENDPOINT = "/api/mcp";
    private static final String MCP_SESSION_ID_HEADER = "Mcp-Session-Id";

    private final McpSessionAuthStore sessionAuthStore;
    private final AiAuthorizationService authorizationService;
    private final McpConnectorProperties mcpConnectorProperties;
    private final Environment environment;

    @Override
    protected boolean shouldNotFilter(@NonNull HttpServletRequest request) {
        String contextPath = request.getContextPath();
        String requestUri = request.getRequestURI();

        // Makes the check context-relative: under a context path of /irt, "/irt/api/mcp/x" becomes
        // "/api/mcp/x".
        if (contextPath != null && !contextPath.isBlank() && requestUri.startsWith(contextPath)) {
            requestUri = requestUri.substring(contextPath.length());
        }

        // Filters only the exact endpoint or paths below it; "/api/mcpx" is skipped because it
        // neither equals the endpoint nor starts with "/api/mcp/".
        return !requestUri.equals(MCP_ENDPOINT) && !requestUri.startsWith(MCP_ENDPOINT + "/");
    }

    @Override
    protected void doFilterInternal(
        @NonNull HttpServletRequest request,
        @NonNull HttpServletResponse response,
        @NonNull FilterChain filterChain
    ) throws ServletException, IOException {
        // 1. Reject requests without a real (non-anonymous) authentication.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        boolean realAuthentication = isRealAuthentication(authentication);
        if (!realAuthentication) {
            log.warn("#mcpAuthCaptureFilter: rejected MCP request without valid authentication");
            // The header is set before sendError so it goes out with the 401 response.
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE, buildBearerChallenge());
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
            return;
        }

        // 2. Resolve authorization profile (mcp:read scope)
        AiAuthorizationProfile profile;
        try {
            // Uses the scope-based check, so role authorities alone do not admit a request here.
            profile = authorizationService.resolveMcpProfile();
        } catch (AccessDeniedException accessDeniedException) {
            log.warn("#mcpAuthCaptureFilter: rejected MCP request lacking MCP authorization: {}", accessDeniedException.getMessage());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "MCP access not allowed");
            return;
        }

        // 3. Check for existing session — validate ownership
        String existingSessionId = request.getHeader(MCP_SESSION_ID_HEADER);
        if (existingSessionId != null) {
            if ("DELETE".equalsIgnoreCase(request.getMethod())) {
                // Ownership is checked before removal, so the stored entry is removed only for a
                // principal that belongsToPrincipal accepts.
                if (!sessionAuthStore.belongsToPrincipal(existingSessionId, profile)) {
                    log.warn("#mcpAuthCaptureFilter: rejected DELETE for MCP session owned by another principal");
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Session does not belong to this user");
                    return;
                }
                sessionAuthStore.remove(existingSessionId);
                // The entry is already removed by the time the chain handles the DELETE itself.
                filterChain.doFilter(request, response);
                return;
            }
            // store both records the profile and reports acceptance; a false result is answered
            // with the same 403 message as a DELETE of another principal's session.
            if (!sessionAuthStore.store(existingSessionId, profile)) {
                // Ownership mismatch — reject with generic message
                log.warn("#mcpAuthCaptureFilter: session ownership mismatch, rejecting request");
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Session does not belong to this user");
                return;
            }
        }

        // Step 4 must follow the chain, because a new session ID only appears on the response once
        // the downstream handler has set it.
        filterChain.doFilter(request, response);

        // 4. If the response carries a new session ID, store the profile under it
        String newSessionId = response.getHeader(MCP_SESSION_ID_HEADER);
        // Skips an ID equal to the request's, which step 3 already stored.
        if (newSessionId != null && !newSessionId.equals(existingSessionId)) {
            sessionAuthStore.store(newSessionId, profile);
        }
    }

    /**
     * Distinguishes a real authenticated principal from an anonymous or empty security context.
     */
    private static boolean isRealAuthentication(Authentication authentication) {
        // All three must hold; an AnonymousAuthenticationToken is rejected even though it reports
        // itself as authenticated.
        return authentication != null
            && authentication.isAuthenticated()
            && !(authentication instanceof AnonymousAuthenticationToken);
    }

    /**
     * Builds the {@code WWW-Authenticate} challenge; when the connector is enabled it includes
     * {@code resource_metadata} pointing to the protected resource metadata.
     */
    private String buildBearerChallenge() {
        if (!McpConnectorEnablement.isEnabled(environment)) {
            // Connector disabled: no metadata URL to advertise
            return "Bearer";
        }
        String metadataUrl = McpConnectorProtectedResourceMetadataController.resolveMetadataUrl(mcpConnectorProperties);
        // Yields, for example, Bearer resource_metadata="<metadata URL>" with the URL resolved
        // from the connector properties.
        return "Bearer resource_metadata=\"" + metadataUrl + "\"";
    }
}
