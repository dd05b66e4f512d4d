package com.garravan.irt.b2b;

import static com.garravan.irt.b2b.B2BApiClient.JSON;
import static com.garravan.irt.b2b.B2BApiClient.json;
import static com.garravan.irt.b2b.B2BApiClient.send;
import static com.garravan.irt.b2b.B2BApiClient.systemIdOf;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The Event Mesh jobs of the public v1 API (/api/v1/event-mesh: publish to a topic or a queue, peek
 * a queue) with a client token holding the event-mesh scopes, against the Event Mesh stand-in of
 * stubs/ (its queue "orders" subscribes to the topic "sales/orders").
 */
class EventMeshJobsTest {

    private final B2BApiClient client = new B2BApiClient();
    private String agentSystemId;
    private String token;

    @BeforeAll
    static void cipherSecret() {
        B2BApiClient.ensureCipherSecret();
    }

    @BeforeEach
    void agentAndToken() throws Exception {
        String url = "http://127.0.0.1:" + RunningProgram.standIns().getEventMesh().port();
        String settings = "{\"eventMeshMessageClientSettings\":[{\"eventMeshComponent\":\"MESSAGING\",\"url\":\"" + url + "/\","
            + "\"tokenUrl\":\"" + url + "/uaa\",\"clientId\":\"em-client\",\"clientSecret\":\"" + GarravanCipher.create().encrypt("em-secret") + "\"}]}";
        agentSystemId = systemIdOf(client.cpiAgent(1, settings));
        token = client.clientToken("event-mesh:send event-mesh:read");
    }

    @AfterEach
    void cleanUp() {
        client.cleanUp();
    }

    @Test
    void messagesPublishedToQueueAndSubscribedTopicArePeekedWithTheirCorrelationIds() throws Exception {
        String queued = "corr-" + UUID.randomUUID();
        String published = "corr-" + UUID.randomUUID();
        HttpResponse<String> toQueue = send(token, "POST", "/api/v1/event-mesh/publish-to-queue", "application/json", "{\"order\":42}",
            "Queue", "orders", "Agent-System-Id", agentSystemId, "Correlation-Id", queued);
        HttpResponse<String> toTopic = send(token, "POST", "/api/v1/event-mesh/publish-to-topic", "text/plain", "plain order",
            "Topic", "sales/orders", "Agent-System-Id", agentSystemId, "Correlation-Id", published, "useSapCorrelationId", "false");
        String plainQueued = "corr-" + UUID.randomUUID();
        HttpResponse<String> plainToQueue = send(token, "POST", "/api/v1/event-mesh/publish-to-queue", "text/plain", "plain queued order",
            "Queue", "orders", "Agent-System-Id", agentSystemId, "Correlation-Id", plainQueued);

        assertThat(toQueue.statusCode()).isEqualTo(200);
        assertThat(toTopic.statusCode()).isEqualTo(200);
        assertThat(plainToQueue.statusCode()).as(plainToQueue.body()).isEqualTo(200);
        HttpResponse<String> peeked = json(token, "POST", "/api/v1/event-mesh/peek-messages",
            "{\"agentSystemId\":\"" + agentSystemId + "\",\"queueName\":\"orders\"}");
        JsonNode body = JSON.readTree(peeked.body());
        assertThat(body.path("queueName").asString()).isEqualTo("orders");
        assertThat(body.path("eventMeshMessages").toString()).contains(queued, "{\\\"order\\\":42}", published, "plain order",
            plainQueued, "plain queued order", "Sap_mplcorrelationid", "X-correlation-id");
    }

    @Test
    void publishAndPeekRefuseUnknownAgentQueueAndMissingQueueName() throws Exception {
        HttpResponse<String> unknownAgent = send(token, "POST", "/api/v1/event-mesh/publish-to-queue", "application/json", "{}",
            "Queue", "orders", "Agent-System-Id", "NO_SUCH_AGENT");
        String refused = "corr-" + UUID.randomUUID();
        HttpResponse<String> unknownQueue = send(token, "POST", "/api/v1/event-mesh/publish-to-queue", "application/json", "{}",
            "Queue", "no-such-queue", "Agent-System-Id", agentSystemId, "Correlation-Id", refused);
        HttpResponse<String> noQueue = json(token, "POST", "/api/v1/event-mesh/peek-messages", "{\"agentSystemId\":\"" + agentSystemId + "\"}");

        RunningProgram.assertRefused(unknownAgent, "Agent NO_SUCH_AGENT not found.");
        // the program adds no words of its own to the refusal, and publishes the message nowhere else
        assertThat(unknownQueue.statusCode()).as(unknownQueue.body()).isEqualTo(500);
        HttpResponse<String> orders = json(token, "POST", "/api/v1/event-mesh/peek-messages", "{\"agentSystemId\":\"" + agentSystemId + "\",\"queueName\":\"orders\"}");
        assertThat(orders.statusCode()).isEqualTo(200);
        assertThat(orders.body()).doesNotContain(refused);
        RunningProgram.assertRefused(noQueue, "queueName must be defined");
    }

    @Test
    void publishingNeedsTheSendScope() throws Exception {
        String readOnly = client.clientToken("event-mesh:read");

        HttpResponse<String> response = send(readOnly, "POST", "/api/v1/event-mesh/publish-to-queue", "application/json", "{}",
            "Queue", "orders", "Agent-System-Id", agentSystemId);

        assertThat(response.statusCode()).isEqualTo(403);
    }
}
