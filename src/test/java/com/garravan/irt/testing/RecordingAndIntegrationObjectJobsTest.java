package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Recording requests, integration objects (the objects that test cases record and run on) and
 * their saved send-message requests, through the internal API as the administrator.
 */
class RecordingAndIntegrationObjectJobsTest {

    private final TestingFixtures fixtures = new TestingFixtures();

    @AfterEach
    void cleanUp() {
        fixtures.cleanUp();
    }

    @Test
    void recordingRequestsAreFoundByIntegrationObjectAndStatus() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Recorded iFlow");
        String startedId = fixtures.recordingRequest(objectId, "STARTED");
        String finishedId = fixtures.recordingRequest(objectId, "FINISHED");

        HttpResponse<String> all = RunningProgram.post("/api/recording-request/search", "{\"integrationObjectId\":\"" + objectId + "\"}");
        assertThat(all.statusCode()).isEqualTo(200);
        assertThat(all.body()).contains("\"id\":\"" + startedId + "\"").contains("\"id\":\"" + finishedId + "\"");

        HttpResponse<String> started = RunningProgram.post("/api/recording-request/search",
            "{\"integrationObjectId\":\"" + objectId + "\",\"recordingStatuses\":[\"STARTED\"]}");
        assertThat(started.body()).contains("\"id\":\"" + startedId + "\"").doesNotContain(finishedId);
    }

    @Test
    void integrationObjectsAreFoundAndReadWithTheirConfigurations() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "Searched iFlow");
        String otherId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Other iFlow");

        HttpResponse<String> search = RunningProgram.post("/api/integration-object/search", "{\"agentId\":\"" + agentId + "\"}");
        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(search.body()).contains("\"id\":\"" + objectId + "\"").doesNotContain(otherId);

        HttpResponse<String> byId = RunningProgram.get("/api/integration-object/" + objectId);
        assertThat(byId.statusCode()).isEqualTo(200);
        assertThat(byId.body()).contains("\"title\":\"Searched iFlow\"").contains("\"agentId\":\"" + agentId + "\"");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM integration_object WHERE id = ?", Integer.class, objectId)).isEqualTo(1);
    }

    @Test
    void sendMessageRequestsAreListedPerAgentAndCriteria() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "Sent iFlow");
        String ordersId = sendMessageRequest(objectId, "orders");
        String invoicesId = sendMessageRequest(objectId, "invoices");
        String otherAgentsId = sendMessageRequest(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Other iFlow"), "orders");

        HttpResponse<String> perAgent = RunningProgram.get("/api/send-message-requests/agents/" + agentId);
        assertThat(perAgent.statusCode()).isEqualTo(200);
        assertThat(perAgent.body()).contains(ordersId).contains(invoicesId).doesNotContain(otherAgentsId);

        HttpResponse<String> byCollection = RunningProgram.get("/api/send-message-requests/agents/" + agentId + "/search-by-criteria?collections=orders");
        assertThat(byCollection.body()).contains(ordersId).doesNotContain(invoicesId).doesNotContain(otherAgentsId);
    }

    private String sendMessageRequest(String integrationObjectId, String collection) {
        String id = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO send_message_request (id, integration_object_id, organization_id, collection, name, url, adapter_type, additional_data) "
            + "VALUES (?, ?, ?, ?, ?, '/http/orders', 'HTTP', '{}')", id, integrationObjectId, TestingFixtures.ORGANIZATION_ID, collection, "Request " + id);
        fixtures.created("send_message_request", id);
        return id;
    }
}
