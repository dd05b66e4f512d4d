package com.garravan.irt.agents;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The agent jobs of the running program: creating, reading, updating (internal and public API),
 * deleting an agent, the connection test of a Cloud Integration agent and the start of a
 * synchronization of its tracked objects, against the Cloud Integration tenant stand-in; and the
 * organization properties.
 */
class AgentJobsTest {

    private static final String ORGANIZATION_ID = RunningProgram.SEEDED_ORGANIZATION_ID;
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static String agentId;

    @BeforeAll
    static void createAgentAtTheTenant() throws Exception {
        // The key of stored agent secrets, which a deployment gives in IRT_CIPHER_SECRET (README).
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "agent-jobs-test-secret");
        }
        agentId = createAgent("AG_" + UUID.randomUUID().toString().substring(0, 8));
    }

    @AfterAll
    static void removeAgent() {
        RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
        RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agentId);
    }

    @Test
    void agentIsCreatedUpdatedWithItsSecretsKeptAndDeletedWithItsTrackedObjects() throws Exception {
        String systemId = "AG_" + UUID.randomUUID().toString().substring(0, 8);
        String id = createAgent(systemId);
        JsonNode agent = data(RunningProgram.get("/api/agent/" + id));
        assertThat(agent.path("password").asString()).isEqualTo("SECURED");
        assertThat(agent.path("additionalData").asString()).contains("\"clientSecret\":\"SECURED\"");
        String storedPassword = RunningProgram.jdbc().queryForObject("SELECT passwd FROM agent WHERE id = ?", String.class, id);
        assertThat(storedPassword).isNotBlank().isNotEqualTo("secret");

        // the stub sent back keeps the stored secret; the other fields change
        ((tools.jackson.databind.node.ObjectNode) agent).put("port", 8443);
        assertThat(RunningProgram.put("/api/agent", agent.toString()).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForMap("SELECT port, passwd FROM agent WHERE id = ?", id))
            .containsEntry("port", 8443).containsEntry("passwd", storedPassword);

        // the public API update changes only the fields it is given
        HttpResponse<String> publicUpdate = publicApi("PUT", "/api/v1/agent", "{\"id\":\"" + id + "\",\"username\":\"other\"}");
        assertThat(publicUpdate.statusCode()).as(publicUpdate.body()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForMap("SELECT host, port, username, passwd FROM agent WHERE id = ?", id))
            .containsEntry("host", "127.0.0.1").containsEntry("port", 8443).containsEntry("username", "other").containsEntry("passwd", storedPassword);

        storeIFlow(id, "Orders");

        assertThat(RunningProgram.delete("/api/agent/" + id, null).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM agent WHERE id = ?", Integer.class, id)).isZero();
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM tracked_object WHERE agent_id = ?", Integer.class, id)).isZero();
        assertThat(RunningProgram.get("/api/agent/system-id/" + systemId).statusCode()).isGreaterThanOrEqualTo(400);
    }

    @Test
    void invalidAgentIsRefused() throws Exception {
        String systemId = "AG_" + UUID.randomUUID().toString().substring(0, 8);
        // a CPI agent on Cloud Foundry needs the client of its iFlows; a host carries no scheme
        assertThat(RunningProgram.post("/api/agent", agentJson(systemId, "127.0.0.1", "")).statusCode()).isGreaterThanOrEqualTo(400);
        assertThat(RunningProgram.post("/api/agent", agentJson(systemId, "http://127.0.0.1",
            "\\\"clientId\\\":\\\"cid\\\",\\\"clientSecret\\\":\\\"csecret\\\",")).statusCode()).isGreaterThanOrEqualTo(400);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM agent WHERE system_id = ?", Integer.class, systemId)).isZero();
    }

    @Test
    void smartConfigurationCreatesAnAgentFromTheTenantUrl() throws Exception {
        String systemId = "AG_" + UUID.randomUUID().toString().substring(0, 8);
        JsonNode agent = data(RunningProgram.post("/api/agent-smart-configuration/create",
            "{\"systemId\":\"" + systemId + "\",\"platform\":\"CPI\",\"cloudPlatformType\":\"cloud_foundry\","
                + "\"tenantHost\":\"https://tenant.example.com/itspaces/shell\"}"));
        try {
            assertThat(agent.path("host").asString()).isEqualTo("tenant.example.com");
            assertThat(agent.path("port").asInt()).isEqualTo(443);
            assertThat(agent.path("protocol").asString()).isEqualTo("https");
            assertThat(agent.path("additionalData").asString()).contains("\"cloudPlatformType\":\"CLOUD_FOUNDRY\"");
        } finally {
            RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agent.path("id").asString());
        }
        assertThat(RunningProgram.post("/api/agent-smart-configuration/create", "{\"systemId\":\"" + systemId + "_2\",\"platform\":\"CPI\"}")
            .statusCode()).isGreaterThanOrEqualTo(400);
    }

    @Test
    void connectionTestReportsEachAccessOfTheTenant() throws Exception {
        JsonNode entry = data(RunningProgram.post("/api/agent/test", "[\"" + agentId + "\"]")).path("entries").get(0);
        Map<String, String> statusByTitle = new java.util.HashMap<>();
        entry.path("tests").forEach(test -> statusByTitle.put(test.path("title").asString(), test.path("status").asString()));
        assertThat(statusByTitle).containsEntry("Web API Access", "SUCCESS").containsEntry("Public API Access", "SUCCESS")
            .containsEntry("Partner Directory Access", "SUCCESS");

        JsonNode results = data(RunningProgram.post("/api/agent/test/results", "[\"" + entry.path("groupId").asString() + "\"]"));
        assertThat(results).hasSize(entry.path("tests").size());
        assertThat(data(RunningProgram.post("/api/agent/test/results", "[\"" + UUID.randomUUID() + "\"]"))).isEmpty();
    }

    @Test
    void synchronizationOfTheAgentIsRefusedWithoutLicence() throws Exception {
        JsonNode started = data(RunningProgram.post("/api/ctt/agent/" + agentId + "/sync",
            "{\"registryTypes\":[\"CLOUD_INTEGRATION\"],\"objectTypes\":[\"CPI_IFLOW\"]}"));
        assertThat(started.path("agentId").asString()).isEqualTo(agentId);
        assertThat(started.path("synchronizedObjectTypes").toString()).contains("CPI_IFLOW");
        String resultPath = "/api/ctt/agent/" + agentId + "/sync/" + started.path("synchronizationResultId").asString();

        JsonNode result = null;
        for (int attempt = 0; attempt < 100 && !(result != null && result.path("synchronizationFinished").asBoolean()); attempt++) {
            Thread.sleep(200);
            result = data(RunningProgram.get(resultPath));
        }
        assertThat(result.path("synchronizationFinished").asBoolean()).as(result.toString()).isTrue();
        // the seeded organization has no licence: the run stops before it reads the tenant
        assertThat(result.path("synchronizationFailed").asBoolean()).isTrue();
        assertThat(result.path("errorMessage").asString()).containsIgnoringCase("license");
        assertThat(result.path("stage").asString()).isEqualTo("SYNCHRONIZATION_FINISHED");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM tracked_object WHERE agent_id = ?", Integer.class, agentId)).isZero();

        // the result belongs to its agent; unknown agents cannot be synchronized
        assertThat(RunningProgram.get("/api/ctt/agent/" + UUID.randomUUID() + "/sync/" + started.path("synchronizationResultId").asString())
            .statusCode()).isGreaterThanOrEqualTo(400);
        assertThat(RunningProgram.post("/api/ctt/agent/" + UUID.randomUUID() + "/sync", "{\"registryTypes\":[\"CLOUD_INTEGRATION\"]}")
            .statusCode()).isGreaterThanOrEqualTo(400);
        assertThat(RunningProgram.post("/api/ctt/agent/" + agentId + "/sync-by-cpi-object-names", "[]").statusCode()).isGreaterThanOrEqualTo(400);
    }

    @Test
    void publicApiSynchronizesTheGivenIFlowsOnly() throws Exception {
        TrackedObject iFlow = storeIFlow(agentId, "Invoices_" + UUID.randomUUID().toString().substring(0, 8));
        try {
            HttpResponse<String> started = publicApi("POST", "/api/v1/ctt/agent/" + agentId + "/sync-iflows",
                "{\"iflowIds\":[\"" + iFlow.getId() + "\"]}");
            assertThat(started.statusCode()).as(started.body()).isEqualTo(200);
            String synchronizationId = JSON.readTree(started.body()).path("synchronizationResultId").asString();
            // the run is limited to the named iFlow
            assertThat(data(RunningProgram.get("/api/ctt/agent/" + agentId + "/sync/" + synchronizationId))
                .path("trackedObjectsSynchronizationFilter").toString()).contains(iFlow.getName());
            JsonNode result = null;
            for (int attempt = 0; attempt < 100 && !(result != null && result.path("synchronizationFinished").asBoolean()); attempt++) {
                Thread.sleep(200);
                HttpResponse<String> polled = publicApi("GET", "/api/v1/ctt/agent/" + agentId + "/sync/" + synchronizationId, null);
                assertThat(polled.statusCode()).as(polled.body()).isEqualTo(200);
                result = JSON.readTree(polled.body());
            }
            assertThat(result.path("stage").asString()).isEqualTo("SYNCHRONIZATION_FINISHED");
            // no iFlow of the request: nothing to synchronize
            assertThat(publicApi("POST", "/api/v1/ctt/agent/" + agentId + "/sync-iflows", "{\"iflowIds\":[\"" + UUID.randomUUID() + "\"]}")
                .statusCode()).isGreaterThanOrEqualTo(400);
        } finally {
            RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE id = ?", iFlow.getId());
        }
    }

    @Test
    void propertiesAreStoredWithPasswordsEncryptedAndCronExpressionsChecked() throws Exception {
        String flag = "agentJobsTestFlag";
        String password = "pwdAgentJobsTest";
        try {
            assertThat(RunningProgram.post("/api/properties", "{\"" + flag + "\":\"on\",\"" + password + "\":\"s3cret\"}").statusCode()).isEqualTo(200);
            assertThat(data(RunningProgram.get("/api/properties/" + flag)).path("value").asString()).isEqualTo("on");
            String encrypted = data(RunningProgram.get("/api/properties/" + password)).path("value").asString();
            assertThat(encrypted).isNotBlank().isNotEqualTo("s3cret");

            // the stub keeps the stored password, other values are replaced
            assertThat(RunningProgram.post("/api/properties", "{\"" + flag + "\":\"off\",\"" + password + "\":\"SECURED\"}").statusCode()).isEqualTo(200);
            assertThat(data(RunningProgram.get("/api/properties/" + flag)).path("value").asString()).isEqualTo("off");
            assertThat(data(RunningProgram.get("/api/properties/" + password)).path("value").asString()).isEqualTo(encrypted);

            assertThat(RunningProgram.post("/api/properties", "{\"schedulerCron\":\"not a cron\"}").statusCode()).isGreaterThanOrEqualTo(400);
            // the configuration properties come with their defaults
            assertThat(data(RunningProgram.get("/api/properties")).has("openAiDefaultModel")).isTrue();

            assertThat(RunningProgram.delete("/api/properties", "[\"" + flag + "\",\"" + password + "\"]").statusCode()).isEqualTo(200);
            assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM property WHERE organization_id = ? AND name IN (?, ?)",
                Integer.class, ORGANIZATION_ID, flag, password)).isZero();
        } finally {
            RunningProgram.jdbc().update("DELETE FROM property WHERE organization_id = ? AND name IN (?, ?)", ORGANIZATION_ID, flag, password);
        }
    }

    private static TrackedObject storeIFlow(String ofAgentId, String name) throws Exception {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION_ID);
        trackedObject.setAgentId(ofAgentId);
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setName(name);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW);
        trackedObject.setRevision(1);
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(new Date());
        trackedObject.serializeAdditionalData();
        RunningProgram.bean(TrackedObjectDao.class).insert(trackedObject, false);
        return trackedObject;
    }

    private static String createAgent(String systemId) throws Exception {
        HttpResponse<String> created = RunningProgram.post("/api/agent", agentJson(systemId, "127.0.0.1",
            "\\\"clientId\\\":\\\"cid\\\",\\\"clientSecret\\\":\\\"csecret\\\","));
        assertThat(created.statusCode()).as(created.body()).isEqualTo(200);
        return data(RunningProgram.get("/api/agent/system-id/" + systemId)).path("id").asString();
    }

    /**
     * A CPI agent on Cloud Foundry at the test tenant; clientFields are escaped JSON members of its additional data.
     */
    private static String agentJson(String systemId, String host, String clientFields) {
        return "{\"systemId\":\"" + systemId + "\",\"platform\":\"CPI\",\"host\":\"" + host + "\",\"port\":" + CpiTenantContent.port()
            + ",\"protocol\":\"http\",\"username\":\"tester\",\"password\":\"secret\",\"additionalData\":\"{\\\"cloudPlatformType\\\":\\\"CLOUD_FOUNDRY\\\","
            + clientFields + "\\\"authenticationType\\\":\\\"BASIC\\\"}\"}";
    }

    /**
     * A request to the public v1 API with an access token of the administrator holding the agent scopes.
     */
    private static HttpResponse<String> publicApi(String method, String path, String json) throws Exception {
        String token = RunningProgram.bean(AccessTokensService.class).storeToken(new IrtAuthenticationToken("admin@irt.local", ORGANIZATION_ID,
            List.of(new SimpleGrantedAuthority("agent:read"), new SimpleGrantedAuthority("agent:manage"),
                new SimpleGrantedAuthority("ctt:sync")), AccountType.IRT_USER));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port") + path))
            .header("Authorization", "Bearer " + token)
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode data(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body()).path("data");
    }
}
