package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Recording requests and integration objects (the objects that test cases record and run on),
 * through the internal API as the administrator.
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
}
