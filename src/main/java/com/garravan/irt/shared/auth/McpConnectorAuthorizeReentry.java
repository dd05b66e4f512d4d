package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.IrtAuthenticationToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * Lets a web-UI login resume a parked MCP connector {@code /oauth2/authorize} request: after a
 * successful login, the saved request is read from the session and, if it is a fresh connector
 * authorize URL, the session is authenticated and the URL is returned so the login page can
 * redirect there instead of continuing with a normal login.
 */
@Slf4j
public final class McpConnectorAuthorizeReentry {

    /**
     * Response header carrying the URL the login page should redirect to after the user signs in.
     */
    public static final String AUTHORIZE_REDIRECT_HEADER = "X-Connector-Authorize-Redirect";

    /**
     * Session attribute holding the epoch-millis time the authorize request was parked; read as a
     * Long, any other type counts as stale.
     */
    static final String PARKED_AT_SESSION_KEY = "MCP_CONNECTOR_AUTHORIZE_PARKED_AT";

    /**
     * Maximum age of a parked request; older ones are discarded and the login proceeds normally.
     */
    static final Duration PARKED_REQUEST_TTL = Duration.ofMinutes(5);

    private static final String AUTHORIZE_PATH = "/oauth2/authorize";

    /**
     * Reads and removes the saved request from the HTTP session, so it only sees requests parked
     * in the same session.
     */
    private static final RequestCache REQUEST_CACHE = new HttpSessionRequestCache();

    private McpConnectorAuthorizeReentry() {
    }

    /**
     * Resolves where the browser should be sent after a successful login, if the parked saved
     * request is an MCP connector {@code /oauth2/authorize} request that is not older than
     * {@link #PARKED_REQUEST_TTL}.
     *
     * <p>On a hit, the session id is changed, a fresh {@link SecurityContext} holding the user's
     * name and authorities is installed in the {@link SecurityContextHolder} and stored in the
     * session, and the parked request is removed. A stale parked request is removed and treated
     * as a normal login. Any failure falls back to a normal login.
     *
     * @param request        the login request
     * @param response       the outgoing login response
     * @param authentication the user that has just been authenticated
     * @return the connector authorize URL to redirect to, or {@code null} for a normal login.
     */
    public static String resolvePendingAuthorizeUrl(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    IrtAuthenticationToken authentication) {
        try {
            HttpSession existingSession = request.getSession(false);
            // The saved request is looked up before any session id change, while the login session
            // still holds it.
            SavedRequest savedRequest = REQUEST_CACHE.getRequest(request, response);

            log.debug("#resolvePendingAuthorizeUrl: login sessionIdHash={}, savedRequest={}",
                    hashedSessionId(existingSession),
                    savedRequest != null ? savedRequest.getRedirectUrl() : "<null>");

            if (savedRequest == null) {
                log.debug("#resolvePendingAuthorizeUrl: no parked request — treating as a normal login");
                return null;
            }
            String authorizeUrl = savedRequest.getRedirectUrl();
            if (!isConnectorAuthorizeUrl(authorizeUrl)) {
                log.debug("#resolvePendingAuthorizeUrl: parked request is not a connector {} URL: {}",
                        AUTHORIZE_PATH, authorizeUrl);
                return null;
            }
            // A missing session or missing timestamp counts as stale, so a parked request is only
            // resumed when its parked time was recorded.
            if (isParkedRequestStale(existingSession)) {
                log.info("#resolvePendingAuthorizeUrl: discarding stale parked authorize request and treating as a normal login");
                // Both the saved request and its timestamp are dropped so a later login does not
                // pick up the same stale request.
                REQUEST_CACHE.removeRequest(request, response);
                removeParkedAtAttribute(request);
                return null;
            }

            // Authorities are copied into plain SimpleGrantedAuthority objects holding only their
            // string, so the session stores simple values.
            List<GrantedAuthority> authorities = authentication.getAuthorities().stream()
                    .map(granted -> (GrantedAuthority) new SimpleGrantedAuthority(granted.getAuthority()))
                    .toList();
            // No credentials are kept in the session authentication, only the name and
            // authorities.
            Authentication sessionAuthentication = new UsernamePasswordAuthenticationToken(
                    authentication.getName(),
                    null,
                    authorities
            );

            // The session must exist before changeSessionId, which fails when there is no session.
            request.getSession(true);
            // Changing the id after login keeps a pre-login session id from being reused once
            // authenticated.
            request.changeSessionId();
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(sessionAuthentication);
            SecurityContextHolder.setContext(context);

            // Storing the context under the standard key lets later requests in this session load
            // it; setting the holder alone lasts only for this request.
            request.getSession(true).setAttribute(
                    HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY,
                    context);

            // Removed after a hit so the same authorize URL is not resumed again on the next
            // login.
            REQUEST_CACHE.removeRequest(request, response);
            removeParkedAtAttribute(request);

            HttpSession authenticatedSession = request.getSession(false);
            log.info("#resolvePendingAuthorizeUrl: bridged sessionIdHash={} for principal={}, sending browser to {}",
                    hashedSessionId(authenticatedSession), authentication.getName(), authorizeUrl);
            return authorizeUrl;
        } catch (Exception ex) {
            log.warn("#resolvePendingAuthorizeUrl: bridge failed, falling back to normal login: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Logs only the first 12 hex characters of the SHA-256 of the id, never the raw session id.
     */
    private static String hashedSessionId(HttpSession session) {
        return session != null
                ? DigestUtils.sha256Hex(session.getId()).substring(0, 12)
                : "<no-session>";
    }

    private static boolean isParkedRequestStale(HttpSession session) {
        if (session == null) {
            return true;
        }
        Object parkedAtAttribute = session.getAttribute(PARKED_AT_SESSION_KEY);
        if (!(parkedAtAttribute instanceof Long parkedAtMillis)) {
            return true;
        }
        // Example: parked at 1000 ms, now 301001 ms gives 300001 ms, over the 300000 ms TTL, so
        // stale; exactly 300000 is still fresh.
        return System.currentTimeMillis() - parkedAtMillis > PARKED_REQUEST_TTL.toMillis();
    }

    private static void removeParkedAtAttribute(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(PARKED_AT_SESSION_KEY);
        }
    }

    private static boolean isConnectorAuthorizeUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            String path = URI.create(url).getPath();
            // Only the path suffix is checked, so any host or context path ending in
            // /oauth2/authorize matches; a null path (opaque URI) does not.
            return path != null && path.endsWith(AUTHORIZE_PATH);
        } catch (IllegalArgumentException malformedUrl) {
            return false;
        }
    }
}
