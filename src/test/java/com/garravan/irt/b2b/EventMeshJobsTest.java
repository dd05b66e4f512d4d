package com.garravan.irt.b2b;

import static com.garravan.irt.b2b.B2BApiClient.JSON;
import static com.garravan.irt.b2b.B2BApiClient.json;
import static com.garravan.irt.b2b.B2BApiClient.send;
import static com.garravan.irt.b2b.B2BApiClient.systemIdOf;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.util.cipher.GarravanCipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The Event Mesh jobs of the public v1 API (/api/v1/event-mesh: publish to a topic or a queue, peek
 * a queue) with a client token holding the event-mesh scopes. The agent's Event Mesh (its OAuth
 * token service and messaging API) is played by an HTTP server of the test.
 */
class EventMeshJobsTest {

    private static final String CLIENT_SECRET = "event-mesh-secret";

    /**
     * What the played Event Mesh received: method, path and query, headers, body.
     */
    private record Received(String request, Map<String, List<String>> headers, String body) {
    }

    private static final List<Received> received = new CopyOnWriteArrayList<>();
    private static final AtomicInteger queuedMessages = new AtomicInteger();

    private static HttpServer eventMesh;

    private final B2BApiClient client = new B2BApiClient();
    private String agentSystemId;
    private String token;

    @BeforeAll
    static void startEventMesh() throws IOException {
        B2BApiClient.ensureCipherSecret();
        eventMesh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        eventMesh.createContext("/", EventMeshJobsTest::answer);
        eventMesh.start();
    }

    @AfterAll
    static void stopEventMesh() {
        eventMesh.stop(0);
    }

    @BeforeEach
    void agentAndToken() throws Exception {
        received.clear();
        String url = "http://127.0.0.1:" + eventMesh.getAddress().getPort();
        String settings = "{\"eventMeshMessageClientSettings\":[{\"eventMeshComponent\":\"MESSAGING\",\"url\":\"" + url + "/\","
            + "\"tokenUrl\":\"" + url + "/uaa\",\"clientId\":\"em-client\",\"clientSecret\":\"" + GarravanCipher.create().encrypt(CLIENT_SECRET) + "\"}]}";
        agentSystemId = systemIdOf(client.cpiAgent(1, settings));
        token = client.clientToken("event-mesh:send event-mesh:read");
    }

    @AfterEach
    void cleanUp() {
        client.cleanUp();
    }

    @Test
    void messageIsPublishedToQueueWithTokenOfAgentsClientAndSapCorrelationId() throws Exception {
        HttpResponse<String> response = send(token, "POST", "/api/v1/event-mesh/publish-to-queue", "application/json", "{\"order\":42}",
            "Queue", "orders/in", "Agent-System-Id", agentSystemId, "Correlation-Id", "corr-1");

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(received).extracting(Received::request).containsExactly("POST /uaa/oauth/token", "POST /messagingrest/v1/queues/orders%2Fin/messages");
        assertThat(received.get(0).headers().get("Authorization")).containsExactly("Basic " + Base64.getEncoder()
            .encodeToString(("em-client:" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8)));
        assertThat(received.get(0).body()).contains("grant_type=client_credentials");
        Received message = received.get(1);
        assertThat(message.headers().get("Authorization")).containsExactly("Bearer em-token");
        assertThat(message.headers().get("Sap_mplcorrelationid")).containsExactly("corr-1");
        assertThat(message.headers().get("X-qos")).containsExactly("1");
        assertThat(message.body()).isEqualTo("{\"order\":42}");
    }

    @Test
    void textIsPublishedToTopicWithPlainCorrelationHeaderWhenSapOneIsNotWanted() throws Exception {
        HttpResponse<String> response = send(token, "POST", "/api/v1/event-mesh/publish-to-topic", "text/plain", "plain order",
            "Topic", "sales/orders", "Agent-System-Id", agentSystemId, "Correlation-Id", "corr-2", "useSapCorrelationId", "false");

        assertThat(response.statusCode()).isEqualTo(200);
        Received message = received.get(received.size() - 1);
        assertThat(message.request()).isEqualTo("POST /messagingrest/v1/topics/sales%2Forders/messages");
        assertThat(message.headers().get("X-correlation-id")).containsExactly("corr-2");
        assertThat(message.headers()).doesNotContainKey("Sap_mplcorrelationid");
        assertThat(message.body()).isEqualTo("plain order");
    }

    @Test
    void peekReadsQueuedMessagesWithoutAcknowledgingThem() throws Exception {
        queuedMessages.set(2);

        HttpResponse<String> response = json(token, "POST", "/api/v1/event-mesh/peek-messages",
            "{\"agentSystemId\":\"" + agentSystemId + "\",\"queueName\":\"orders\"}");

        assertThat(response.statusCode()).isEqualTo(200);
        JsonNode body = JSON.readTree(response.body());
        assertThat(body.path("queueName").asString()).isEqualTo("orders");
        assertThat(body.path("eventMeshMessages")).hasSize(2);
        assertThat(body.path("eventMeshMessages").get(0).toString()).contains("msg-2", "peek-corr", "queued body");
        assertThat(received).extracting(Received::request)
            .filteredOn(request -> request.contains("/consumption")).hasSize(3)
            .allMatch(request -> request.equals("POST /messagingrest/v1/queues/orders/messages/consumption"));
    }

    @Test
    void publishAndPeekRefuseUnknownAgentAndMissingQueue() throws Exception {
        HttpResponse<String> unknownAgent = send(token, "POST", "/api/v1/event-mesh/publish-to-queue", "application/json", "{}",
            "Queue", "orders", "Agent-System-Id", "NO_SUCH_AGENT");
        HttpResponse<String> noQueue = json(token, "POST", "/api/v1/event-mesh/peek-messages", "{\"agentSystemId\":\"" + agentSystemId + "\"}");

        assertThat(unknownAgent.statusCode()).isGreaterThanOrEqualTo(400).isNotIn(401, 403);
        assertThat(noQueue.statusCode()).isGreaterThanOrEqualTo(400).isNotIn(401, 403);
        assertThat(received).isEmpty();
    }

    @Test
    void publishingNeedsTheSendScope() throws Exception {
        String readOnly = client.clientToken("event-mesh:read");

        HttpResponse<String> response = send(readOnly, "POST", "/api/v1/event-mesh/publish-to-queue", "application/json", "{}",
            "Queue", "orders", "Agent-System-Id", agentSystemId);

        assertThat(response.statusCode()).isEqualTo(403);
        assertThat(received).isEmpty();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath();
        received.add(new Received(request, Map.copyOf(exchange.getRequestHeaders()),
            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        if (request.endsWith("/oauth/token")) {
            reply(exchange, 200, "{\"access_token\":\"em-token\",\"token_type\":\"bearer\"}");
        } else if (request.endsWith("/consumption")) {
            int left = queuedMessages.getAndDecrement();
            if (left > 0) {
                exchange.getResponseHeaders().add("x-message-id", "msg-" + left);
                exchange.getResponseHeaders().add("SAP_MplCorrelationId", "peek-corr");
                reply(exchange, 200, "queued body " + left);
            } else {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        } else {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
