/*
 * Plain stand-in of SAP Event Mesh (the agent's eventMeshMessageClientSettings): its OAuth token
 * service, the management API's queues and the messaging API's publishing and consumption.
 */
package standin.eventmesh;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.http.Exchanges;

import tools.jackson.databind.JsonNode;

/**
 * The Event Mesh stand-in. A client with a non-blank id and secret gets a bearer token at any path
 * ending in /oauth/token; the other calls need it. Messages are kept per queue; a topic message goes
 * to every queue with a matching subscription ("*" matches one level). Queues and their
 * subscriptions start from standin/eventmesh/queues.json; a queue the management API creates has
 * none. A consumed message that is not acknowledged is handed out again after a second.
 */
public final class EventMeshStandIn {

    private static final String QUEUES_PATH = "/hub/rest/api/v1/management/messaging/queues/";
    private static final Pattern MESSAGING_PATH = Pattern.compile("/messagingrest/v1/(queues|topics)/([^/]+)/messages(/consumption)?");
    private static final long REDELIVERY_MILLIS = 1_000;
    private static final Set<String> UNKEPT_HEADERS = Set.of("authorization", "x-qos", "content-length", "host", "connection",
        "accept", "accept-encoding", "user-agent", "transfer-encoding");

    private final Map<String, Queue> queues = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    private EventMeshStandIn(int port) throws IOException {
        try (InputStream in = EventMeshStandIn.class.getResourceAsStream("/standin/eventmesh/queues.json")) {
            for (JsonNode queue : Exchanges.JSON.readTree(in)) {
                List<String> subscriptions = new ArrayList<>();
                queue.path("subscriptions").forEach(subscription -> subscriptions.add(subscription.asString()));
                queues.put(queue.path("name").asString(), new Queue(subscriptions));
            }
        }
        server = Exchanges.startServer(port, this::handle);
    }

    /**
     * Starts Event Mesh on 127.0.0.1:port (0: a free port).
     */
    public static EventMeshStandIn start(int port) throws IOException {
        return new EventMeshStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.endsWith("/oauth/token")) {
            issueToken(exchange);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            Exchanges.sendJson(exchange, 401, Map.of("message", "No valid bearer token"));
            return;
        }
        Matcher messaging = MESSAGING_PATH.matcher(path);
        if (path.startsWith(QUEUES_PATH)) {
            manageQueue(exchange, decode(path.substring(QUEUES_PATH.length())));
        } else if (messaging.matches() && "POST".equals(exchange.getRequestMethod())) {
            String name = decode(messaging.group(2));
            if (messaging.group(3) != null) {
                consume(exchange, name);
            } else {
                publish(exchange, "queues".equals(messaging.group(1)), name);
            }
        } else {
            Exchanges.sendJson(exchange, 404, Map.of("message", "Not found: " + exchange.getRequestMethod() + " " + path));
        }
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String client = authorization != null && authorization.startsWith("Basic ")
            ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8) : ":";
        String grantType = Exchanges.form(Exchanges.text(exchange)).get("grant_type");
        int colon = client.indexOf(':');
        // Any client whose id and secret are both non-empty gets a token in this stub, whereas a
        // real OAuth client-credentials service checks the pair against a registered client and
        // refuses unknown ones.
        if (colon <= 0 || colon == client.length() - 1 || !"client_credentials".equals(grantType)) {
            Exchanges.sendJson(exchange, 401, Map.of("error", "invalid_client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens stay valid for as long as the stub runs, although the answer states expires_in
        // 3599; a real OAuth token service stops accepting a token once that lifetime has passed.
        accessTokens.add(token);
        Exchanges.sendJson(exchange, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3599));
    }

    private void manageQueue(HttpExchange exchange, String name) throws IOException {
        Exchanges.body(exchange);
        switch (exchange.getRequestMethod()) {
            case "PUT" -> {
                queues.computeIfAbsent(name, _ -> new Queue(List.of()));
                Exchanges.sendJson(exchange, 201, Map.of("name", name, "messageCount", queues.get(name).messages.size()));
            }
            case "DELETE" -> Exchanges.sendJson(exchange, queues.remove(name) != null ? 204 : 404, Map.of("message", "Queue " + name + " not found"));
            default -> Exchanges.sendText(exchange, 405, "Method not allowed");
        }
    }

    private void publish(HttpExchange exchange, boolean toQueue, String name) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((header, values) -> {
            if (!UNKEPT_HEADERS.contains(header.toLowerCase())) {
                headers.put(header, values.getFirst());
            }
        });
        String body = Exchanges.text(exchange);
        if (toQueue) {
            Queue queue = queues.get(name);
            if (queue == null) {
                Exchanges.sendJson(exchange, 404, Map.of("message", "Queue " + name + " not found"));
                return;
            }
            queue.add(headers, body);
        } else {
            queues.values().stream().filter(queue -> queue.subscribes(name)).forEach(queue -> queue.add(headers, body));
        }
        Exchanges.send(exchange, 204, null, null);
    }

    private void consume(HttpExchange exchange, String name) throws IOException {
        Exchanges.body(exchange);
        Queue queue = queues.get(name);
        if (queue == null) {
            Exchanges.sendJson(exchange, 404, Map.of("message", "Queue " + name + " not found"));
            return;
        }
        Message message = queue.next();
        if (message == null) {
            Exchanges.send(exchange, 204, null, null);
            return;
        }
        message.headers.forEach((header, value) -> exchange.getResponseHeaders().set(header, value));
        exchange.getResponseHeaders().set("x-message-id", message.id);
        Exchanges.send(exchange, 200, null, message.body.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment, StandardCharsets.UTF_8);
    }

    /**
     * A queue: its topic subscriptions and its messages, oldest first.
     */
    private static final class Queue {

        private final List<String> subscriptions;
        private final List<Message> messages = new ArrayList<>();

        private Queue(List<String> subscriptions) {
            this.subscriptions = List.copyOf(subscriptions);
        }

        private synchronized void add(Map<String, String> headers, String body) {
            messages.add(new Message(UUID.randomUUID().toString(), headers, body));
        }

        /**
         * The oldest message not handed out within the last second, marked as handed out now.
         */
        private synchronized Message next() {
            long now = System.currentTimeMillis();
            for (Message message : messages) {
                if (message.deliveredAt + REDELIVERY_MILLIS <= now) {
                    message.deliveredAt = now;
                    return message;
                }
            }
            return null;
        }

        private boolean subscribes(String topic) {
            String[] levels = topic.split("/");
            return subscriptions.stream().map(subscription -> subscription.split("/")).anyMatch(pattern -> {
                if (pattern.length != levels.length) {
                    return false;
                }
                for (int i = 0; i < levels.length; i++) {
                    if (!pattern[i].equals("*") && !pattern[i].equals(levels[i])) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /**
     * One kept message: its id, the headers it was published with and its body.
     */
    private static final class Message {

        private final String id;
        private final Map<String, String> headers;
        private final String body;
        private long deliveredAt = Long.MIN_VALUE / 2;

        private Message(String id, Map<String, String> headers, String body) {
            this.id = id;
            this.headers = headers;
            this.body = body;
        }
    }
}
