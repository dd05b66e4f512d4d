/*
 * Plain stand-in of an SAP Cloud Integration tenant (with its TPM, API Management and API Business
 * Hub APIs): the real tenant is a host program that can't be had here. One HTTP server on
 * 127.0.0.1 serves the paths an agent sends to its host and port; the logon, the OAuth token
 * endpoint and the CSRF token check are handled here, the APIs by the handlers registered under
 * their path prefixes, each answering from the state it keeps in memory.
 */
package standin.cpi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.http.Exchanges;

/**
 * The tenant stand-in: any user with a non-blank name and password logs on by basic
 * authentication, and from then on with that password only; a client that fetched a token at
 * /oauth/token with its id and secret logs on with that bearer token. Changing calls need the CSRF token fetched by HEAD with
 * X-CSRF-Token: Fetch; a missing or wrong one answers 403 with X-CSRF-Token: Required.
 */
public final class CpiTenantStandIn {

    private static final String CSRF_HEADER = "X-CSRF-Token";
    private static final String USER_ATTRIBUTE = "standin.cpi.user";
    private static final Set<String> READING_METHODS = Set.of("GET", "HEAD", "OPTIONS");

    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> csrfTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    private CpiTenantStandIn(int port) throws IOException {
        server = Exchanges.startServer(port, this::handle);
    }

    /**
     * Starts the tenant on 127.0.0.1:port (0: a free port).
     */
    public static CpiTenantStandIn start(int port) throws IOException {
        return new CpiTenantStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Serves the paths below prefix with the handler; the longest matching prefix wins. The
     * handler sees only requests that logged on and, if changing, sent the CSRF token.
     */
    public synchronized CpiTenantStandIn register(String prefix, HttpHandler handler) {
        handlers.put(prefix, handler);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/oauth/token")) {
            issueAccessToken(exchange);
            return;
        }
        String user = logon(exchange);
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tenant\"");
            Exchanges.sendText(exchange, 401, "Unauthorized");
            return;
        }
        if ("Fetch".equalsIgnoreCase(exchange.getRequestHeaders().getFirst(CSRF_HEADER))) {
            exchange.getResponseHeaders().set(CSRF_HEADER, csrfTokens.computeIfAbsent(user, key -> UUID.randomUUID().toString()));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                Exchanges.send(exchange, 200, null, null);
                return;
            }
        } else if (!READING_METHODS.contains(exchange.getRequestMethod())
            && RuntimeApi.SENDER_PATHS.stream().noneMatch(path::startsWith)
            && !csrfTokens.getOrDefault(user, "").equals(exchange.getRequestHeaders().getFirst(CSRF_HEADER))) {
            exchange.getResponseHeaders().set(CSRF_HEADER, "Required");
            Exchanges.sendText(exchange, 403, "CSRF token validation failed");
            return;
        }
        HttpHandler handler = handlerFor(path);
        exchange.setAttribute(USER_ATTRIBUTE, user);
        if (handler == null) {
            Exchanges.sendText(exchange, 404, "No resource at " + path);
            return;
        }
        try {
            handler.handle(exchange);
        } catch (IllegalArgumentException ex) {
            // a request the API can't read, e.g. a malformed $filter
            Exchanges.sendText(exchange, 400, ex.getMessage());
        }
    }

    /**
     * The user a handled request logged on as.
     */
    static String user(HttpExchange exchange) {
        return (String) exchange.getAttribute(USER_ATTRIBUTE);
    }

    private synchronized HttpHandler handlerFor(String path) {
        String best = null;
        for (String prefix : handlers.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : handlers.get(best);
    }

    /**
     * The user of the request: the basic authentication's name, or the client a bearer token was issued to.
     */
    private String logon(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Bearer ")) {
            return accessTokens.get(authorization.substring("Bearer ".length()).trim());
        }
        String[] credentials = basicCredentials(authorization);
        if (credentials == null || credentials[0].isBlank() || credentials[1].isBlank()) {
            return null;
        }
        return credentials[1].equals(passwords.computeIfAbsent(credentials[0], user -> credentials[1])) ? credentials[0] : null;
    }

    private void issueAccessToken(HttpExchange exchange) throws IOException {
        String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> form = Exchanges.form(Exchanges.text(exchange));
        if (credentials == null) {
            credentials = new String[] {form.getOrDefault("client_id", ""), form.getOrDefault("client_secret", "")};
        }
        if (!"client_credentials".equals(form.get("grant_type")) || credentials[0].isBlank() || credentials[1].isBlank()) {
            Exchanges.sendJson(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, credentials[0]);
        Exchanges.sendJson(exchange, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600));
    }

    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }
}
