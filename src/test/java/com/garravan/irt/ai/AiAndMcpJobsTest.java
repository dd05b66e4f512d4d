/*
 * Integration tests that drive the running program over HTTP and check its answers and database
 * rows for the AI features, the documentation sync, the MCP endpoint, the public MCP API and the
 * MCP connector. Before all tests, one agent row of the seeded organization is inserted with iFlow
 * documentation switched on. After all tests, its documentation, tracked objects and row are
 * deleted. The OpenAI API key lives in the program's AiProperties bean and is shared by every
 * test, so each test that sets it puts the blank key back in a finally block. That keeps the AI
 * features off for tests that expect them off, whatever order they run in. Helpers store iFlow XML
 * as blob rows linked from tracked objects, and mcp() posts JSON-RPC bodies to /api/mcp with an
 * optional bearer token and session header.
 */
package com.garravan.irt.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.ai.application.chat.OpenAiChatService;
import com.garravan.irt.ai.domain.chat.ChatRequest;
import com.garravan.irt.ai.infrastructure.config.AiProperties;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The AI features without an OpenAI API key (they stay off and refuse) and with one against the
 * OpenAI stand-in of stubs/, the documentation sync, and the MCP server at /api/mcp: its logon and
 * scope checks, the session it opens and its tools; the public MCP API /api/v1/mcp, and the MCP
 * connector's registered clients and sessions (the connector is on in RunningProgram).
 */
class AiAndMcpJobsTest {

    /**
     * All rows are written into the seeded organization so the administrator session of
     * RunningProgram sees them.
     */
    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    /**
     * A random eight-character upper-case suffix makes the system id unique per run, so assertions
     * that look for it in a body match only this class's agent.
     */
    private static final String SYSTEM_ID = "MCP_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    /**
     * One client is reused for the raw MCP requests, which need headers the RunningProgram helpers
     * do not set.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * JSON-RPC request with id 1 that opens an MCP session; the program answers it with serverInfo
     * and an Mcp-Session-Id header.
     */
    private static final String INITIALIZE = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-03-26\","
        + "\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}";

    private static String agentId;

    @BeforeAll
    static void agent() {
        agentId = UUID.randomUUID().toString();
        // additional_data turns on iFlow documentation for this agent and carries a clientSecret
        // that the public MCP API must later mask as SECURED.
        RunningProgram.jdbc().update("INSERT INTO agent (id, organization_id, system_id, platform, host, port, username, passwd, virtual, has_confidential_data, "
            + "secured_test_system, additional_data, reset_http_client_forcibly, protocol) VALUES (?, ?, ?, 'CPI', '127.0.0.1', 1, 'tester', 'stored-password', FALSE, FALSE, FALSE, "
            + "'{\"enableIFlowDocumentation\":true,\"clientSecret\":\"stored-client-secret\"}', FALSE, 'http')", agentId, ORG, SYSTEM_ID);
    }

    @AfterAll
    static void removeAgent() {
        // Rows that carry this agent's id are deleted before the agent row itself.
        RunningProgram.jdbc().update("DELETE FROM iflow_documentation WHERE agent_id = ?", agentId);
        RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
        RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agentId);
    }

    @Test
    void aiFeaturesStayOffWithoutAnApiKey() throws Exception {
        // With a blank key, the configuration status reports false.
        HttpResponse<String> configured = RunningProgram.get("/api/iflow-documentation/configuration-status");
        assertThat(configured.statusCode()).isEqualTo(200);
        assertThat(configured.body()).contains("\"data\":false");
        assertThat(RunningProgram.get("/api/ai/iflow-documentation-embeddings/availability").body()).contains("\"data\":false");
        // the failed embeddings of an agent are an empty list while embeddings are off
        assertThat(RunningProgram.get("/api/ai/iflow-documentation-embeddings/stats/" + agentId + "/failed").body()).contains("\"data\":[]");

        // The chat service is called directly, not over HTTP, so no request sets the caller.
        ChatRequest chat = new ChatRequest();
        chat.setMessage("Which iFlows send orders?");
        // An administrator authentication of ORG is placed on this thread's security context for
        // the direct call; the finally clears it so it cannot leak into later work on the thread.
        SecurityContextHolder.getContext().setAuthentication(new IrtAuthenticationToken("admin@irt.local", ORG,
            List.of(new SimpleGrantedAuthority("ROLE_IRTAdmin")), AccountType.IRT_USER));
        try {
            // The refusal comes from the blank key, checked through its message.
            assertThatThrownBy(() -> RunningProgram.bean(OpenAiChatService.class).chat(chat))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("API key is not configured");
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void iflowDocumentationIsGeneratedFromTheIflowXml() throws Exception {
        // The iFlow is stored before the key is set, so only the generate call runs with the AI
        // features on.
        String iflowId = iflow(agentId, "Orders", "Map Order");
        // Any non-blank key switches the features on; useApiKey also drops the cached OpenAI
        // clients so the new key is used.
        useApiKey("any-key");
        try {
            HttpResponse<String> generated = RunningProgram.post("/api/iflow-documentation/generate", "{\"trackedObjectId\":\"" + iflowId
                + "\",\"agentId\":\"" + agentId + "\"}");
            assertThat(generated.statusCode()).as(generated.body()).isEqualTo(200);
        } finally {
            // Restores the blank key even when the generate call fails.
            useApiKey("");
        }
        // The expected text follows from the XML of iflow(): the EndpointSender participant ERP
        // becomes the sender, the ComponentType value gives HTTPS, and the callActivity name with
        // its activityType gives "Map Order (Mapping)".
        assertThat(RunningProgram.get("/api/iflow-documentation/agents/" + agentId + "/trackedObjectIds/" + iflowId + "/documentation").body())
            .contains("COMPLETED", "ERP (sender) sends through the HTTPS adapter", "Map Order (Mapping)");
    }

    @Test
    void chatCallsTheToolTheQuestionNames() throws Exception {
        // The key is switched on only for the two chat calls.
        useApiKey("any-key");
        try {
            // the stand-in calls list_agents; its second answer quotes what the tool returned
            HttpResponse<String> chat = RunningProgram.post("/api/ai/chat", "{\"message\":\"Which agents are there?\"}");
            assertThat(chat.statusCode()).as(chat.body()).isEqualTo(200);
            // chatSessionId shows the answer opens or continues a chat session.
            assertThat(chat.body()).contains("list_agents", SYSTEM_ID, "chatSessionId");
            // A message that is only whitespace is refused with 400 before any model call.
            assertThat(RunningProgram.post("/api/ai/chat", "{\"message\":\" \"}").statusCode()).isEqualTo(400);
        } finally {
            useApiKey("");
        }
    }

    @Test
    void groovyIdeBotAnswersWithTheScriptUpdateWithTheOrganizationsKey() throws Exception {
        // the stored key is encrypted with the key of stored secrets (README, IRT_CIPHER_SECRET)
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "ai-test-secret");
        }
        // This stores an organization-level key through /api/properties while the AiProperties key
        // stays blank, so the bot can only answer with the organization's key.
        HttpResponse<String> stored = RunningProgram.post("/api/properties", "{\"pwdOpenAiApiKey\":\"org-key\"}");
        assertThat(stored.statusCode()).as(stored.body()).isEqualTo(200);
        try {
            HttpResponse<String> answer = RunningProgram.post("/api/garravan-bot/groovy-ide", "{\"model\":\"gpt-4.1\","
                + "\"userInstruction\":\"add a log line\",\"currentScript\":\"def x = 1\"}");
            assertThat(answer.statusCode()).as(answer.body()).isEqualTo(200);
            // The doubled backslash makes the expected text a literal backslash and n, which is
            // how the JSON body escapes the newline between the added comment line and the current
            // script.
            assertThat(answer.body()).contains("SCRIPT_UPDATE", "// add a log line\\ndef x = 1");
        } finally {
            // The delete takes a JSON array of property names and removes the organization key
            // again.
            RunningProgram.delete("/api/properties", "[\"pwdOpenAiApiKey\"]");
        }
    }

    @Test
    void documentationSyncGeneratesTheMissingDocumentationOfTheAgentsIflows() throws Exception {
        // A separate agent keeps the documentation count free of the iFlows other tests add to the
        // class agent.
        String syncAgentId = UUID.randomUUID().toString();
        RunningProgram.jdbc().update("INSERT INTO agent (id, organization_id, system_id, platform, host, port, username, passwd, virtual, has_confidential_data, "
            + "secured_test_system, additional_data, reset_http_client_forcibly, protocol) VALUES (?, ?, ?, 'CPI', '127.0.0.1', 1, 'tester', 'stored-password', FALSE, FALSE, FALSE, "
            + "'{\"enableIFlowDocumentation\":true,\"clientSecret\":\"stored-client-secret\"}', FALSE, 'http')", syncAgentId, ORG, "S" + SYSTEM_ID);
        // Two iFlows with no documentation yet, so a sync that generates all missing documentation
        // regenerates exactly two.
        List<String> iflowIds = List.of(iflow(syncAgentId, "Orders", "Map Order"), iflow(syncAgentId, "Invoices", "Map Invoice"));
        useApiKey("any-key");
        try {
            HttpResponse<String> started = RunningProgram.post("/api/ai/iflow-documentation-embeddings/sync",
                "{\"agentId\":\"" + syncAgentId + "\",\"syncMode\":\"DOCUMENTATION_ONLY\"}");
            // 202 means the sync was started in the background; data holds the process id to poll.
            assertThat(started.statusCode()).as(started.body()).isEqualTo(202);
            String processId = JSON.readTree(started.body()).path("data").asString();
            JsonNode result = JSON.readTree(RunningProgram.get("/api/ai/iflow-documentation-embeddings/sync/result/" + processId).body()).path("data");
            // Polls at most 100 times, 100 ms apart, so about ten seconds; if the sync has not
            // finished by then, the assertions below run on the last state read.
            for (int attempt = 0; attempt < 100 && !result.path("finished").asBoolean(); attempt++) {
                Thread.sleep(100);
                result = JSON.readTree(RunningProgram.get("/api/ai/iflow-documentation-embeddings/sync/result/" + processId).body()).path("data");
            }
            // errorMessage must be a JSON null; the result text is the assertion label when it is
            // not.
            assertThat(result.path("errorMessage").isNull()).as(result.toString()).isTrue();
            assertThat(result.path("docsRegenerated").asInt()).isEqualTo(2);
            // Every iFlow of the agent must now have COMPLETED documentation, compared in any
            // order.
            assertThat(RunningProgram.jdbc().queryForList("SELECT tracked_object_id FROM iflow_documentation WHERE agent_id = ? AND status = 'COMPLETED'",
                String.class, syncAgentId)).containsExactlyInAnyOrderElementsOf(iflowIds);

            String unknownId = UUID.randomUUID().toString();
            // A process id that was never started is refused with a message naming it.
            RunningProgram.assertRefused(RunningProgram.get("/api/ai/iflow-documentation-embeddings/sync/result/" + unknownId), "Sync process not found: " + unknownId);
        } finally {
            // The key is reset and the agent's documentation, tracked objects and row are removed
            // in that order, even when an assertion fails.
            useApiKey("");
            RunningProgram.jdbc().update("DELETE FROM iflow_documentation WHERE agent_id = ?", syncAgentId);
            RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", syncAgentId);
            RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", syncAgentId);
        }
    }

    @Test
    void publicMcpApiFindsTheIflowsAndAgentsOfTheOrganization() throws Exception {
        // A fresh iFlow is added to the class agent, which can also hold iFlows from other tests;
        // the name filter below keeps only this one.
        String iflowId = iflow(agentId, "Shipments", "Map Shipment");
        // The token's authorities include mcp:read, which the public MCP API demands.
        String token = RunningProgram.tokenWith("mcp:read");

        // Searching by the agent and the name "Shipments" must give exactly one result, the iFlow
        // stored just above.
        HttpResponse<String> search = RunningProgram.send("POST", "/api/v1/mcp/search-iflows", "{\"agentId\":\"" + agentId + "\",\"names\":[\"Shipments\"]}", token);
        assertThat(search.statusCode()).as(search.body()).isEqualTo(200);
        JsonNode results = JSON.readTree(search.body()).path("results");
        assertThat(results).hasSize(1);
        assertThat(results.get(0).toString()).contains(iflowId, "Shipments");

        // Filtering by system name leaves only the class agent; the answer is a bare JSON array.
        HttpResponse<String> agents = RunningProgram.send("POST", "/api/v1/mcp/list-agents", "{\"agentSystemNames\":[\"" + SYSTEM_ID + "\"]}", token);
        assertThat(agents.statusCode()).as(agents.body()).isEqualTo(200);
        JsonNode listed = JSON.readTree(agents.body());
        assertThat(listed).hasSize(1);
        assertThat(listed.get(0).path("systemId").asString()).isEqualTo(SYSTEM_ID);
        // the stored secrets stay in the program
        assertThat(listed.get(0).path("password").asString()).isEqualTo("SECURED");
        // additionalData comes back as a JSON string, so it is parsed a second time to reach
        // clientSecret.
        assertThat(JSON.readTree(listed.get(0).path("additionalData").asString()).path("clientSecret").asString()).isEqualTo("SECURED");

        // the administrator's own session carries no mcp:read scope
        assertThat(RunningProgram.post("/api/v1/mcp/list-agents", "{}").statusCode()).isEqualTo(403);
    }

    @Test
    void mcpConnectorClientIsRegisteredAndTheUsersSessionListedAndDisconnected() throws Exception {
        // Registers a connector client under a name that contains SYSTEM_ID, so it can be found in
        // the listings.
        HttpResponse<String> registered = RunningProgram.post("/api/mcp-connector/registered-clients", "{\"clientName\":\"Assistant " + SYSTEM_ID + "\"}");
        assertThat(registered.statusCode()).as(registered.body()).isEqualTo(200);
        JsonNode client = JSON.readTree(registered.body());
        assertThat(client.path("message").asString()).isEqualTo("MCP connector client was created");
        String clientId = client.path("data").path("clientId").asString();
        // The registered client always gets the mcp:read scope, and its secret is returned once on
        // creation.
        assertThat(client.path("data").path("scope").asString()).isEqualTo("mcp:read");
        assertThat(client.path("data").path("clientSecret").asString()).isNotBlank();
        // The finally deletes the client even if a later assertion fails.
        try {
            assertThat(RunningProgram.get("/api/mcp-connector/registered-clients").body()).contains("\"clientId\":\"" + clientId + "\"", "Assistant " + SYSTEM_ID);
            // only the allow-listed redirect URIs are taken
            HttpResponse<String> refused = RunningProgram.post("/api/mcp-connector/registered-clients",
                "{\"clientName\":\"Other\",\"redirectUris\":[\"https://evil.example/callback\"]}");
            // The refused request is a second registration, not a change to the first client.
            RunningProgram.assertRefused(refused, "redirect_uri is not allowed by this server: https://evil.example/callback");

            // a session as the authorization server stores it when the administrator authorizes the client
            Instant now = Instant.now();
            // The authorization is built from the registered client and saved through the
            // program's authorization service, bypassing the consent flow; the token value embeds
            // the client id to stay unique and lives 3600 seconds, one hour, so it cannot expire
            // during the test.
            OAuth2Authorization authorization = OAuth2Authorization.withRegisteredClient(RunningProgram.bean(RegisteredClientRepository.class).findByClientId(clientId))
                .principalName("admin@irt.local").authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .token(new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "opaque-" + clientId, now, now.plusSeconds(3600))).build();
            RunningProgram.bean(OAuth2AuthorizationService.class).save(authorization);
            JsonNode sessions = JSON.readTree(RunningProgram.get("/api/mcp-connector/sessions").body()).path("data");
            // Each session is reduced to "id clientName" so one contains() checks both the session
            // id and that it belongs to the client registered here.
            assertThat(sessions.valueStream().map(session -> session.path("id").asString() + " " + session.path("clientName").asString()))
                .contains(authorization.getId() + " Assistant " + SYSTEM_ID);

            HttpResponse<String> disconnected = RunningProgram.delete("/api/mcp-connector/sessions/" + authorization.getId(), null);
            // Disconnecting revokes one authorization and reports it.
            assertThat(disconnected.body()).contains("\"revoked\":1", "AI connector session was disconnected");
            // The revoked authorization is gone from oauth2_authorization, not only marked.
            assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM oauth2_authorization WHERE id = ?", Integer.class, authorization.getId())).isZero();
        } finally {
            // Deleting the client is itself asserted, so a failed delete is reported even after an
            // earlier failure.
            assertThat(RunningProgram.delete("/api/mcp-connector/registered-clients/" + clientId, null).body()).contains("MCP connector client was deleted");
        }
        // Runs only when the try and finally both passed; the deleted client must be absent from
        // the listing.
        assertThat(RunningProgram.get("/api/mcp-connector/registered-clients").body()).doesNotContain(clientId);
    }

    @Test
    void mcpEndpointNeedsALogonAndTheMcpReadScope() throws Exception {
        // No token and no session header, as a client that has not logged on.
        HttpResponse<String> anonymous = mcp(null, null, INITIALIZE);
        assertThat(anonymous.statusCode()).isEqualTo(401);
        // the MCP connector is on: the challenge names its protected resource metadata
        assertThat(anonymous.headers().firstValue("WWW-Authenticate")).hasValue("Bearer resource_metadata=\"http://127.0.0.1:"
            + RunningProgram.context().getEnvironment().getProperty("local.server.port") + "/.well-known/oauth-protected-resource\"");
        // the administrator's own session carries no mcp:read scope
        assertThat(mcp(RunningProgram.adminToken(), null, INITIALIZE).statusCode()).isEqualTo(403);
    }

    @Test
    void mcpSessionListsItsToolsAndTheAgentsOfTheOrganization() throws Exception {
        // a token as the MCP connector stores it: the authorized scopes are its authorities
        String token = RunningProgram.tokenWith("mcp:read");
        // The initialize request carries the token but no session header; a new session is opened.
        HttpResponse<String> initialized = mcp(token, null, INITIALIZE);
        assertThat(initialized.statusCode()).as(initialized.body()).isEqualTo(200);
        assertThat(initialized.body()).contains("serverInfo");
        // Every later request of the session must send this id back; orElseThrow fails the test if
        // the header is missing.
        String session = initialized.headers().firstValue("Mcp-Session-Id").orElseThrow();
        // A notification has no id, so no JSON-RPC result is expected; any 2xx status counts as
        // accepted.
        assertThat(mcp(token, session, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode()).isLessThan(300);

        // With the session initialized, tools/list returns the registered tools.
        HttpResponse<String> tools = mcp(token, session, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}");
        // The five tool names are checked with their quotes so a longer name that only contains
        // one of them does not match.
        assertThat(tools.body()).contains("\"list_agents\"", "\"search_iflows\"", "\"get_iflow_dependencies\"", "\"list_iflow_versions\"",
            "\"compare_iflow_versions\"");

        // Calling list_agents through the session must return the class agent of the token's
        // organization.
        HttpResponse<String> agents = mcp(token, session,
            "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"list_agents\",\"arguments\":{}}}");
        assertThat(agents.body()).contains(SYSTEM_ID);
    }

    @Test
    void iflowVersionsAreComparedFromTheSourceToTheTarget() throws Exception {
        // 1.0.2 adds a step to 1.0.1, so from 1.0.2 (the source) to 1.0.1 that step of 1.0.2 is removed
        String groupId = UUID.randomUUID().toString();
        // Revision 1 has no steps between start and end; revision 2 in the same group adds one
        // callActivity.
        String older = iflowVersion(groupId, "1.0.1", 1, "");
        String newer = iflowVersion(groupId, "1.0.2", 2, "<bpmn2:callActivity id=\"C1\" name=\"LogPayloadScript\"/>");
        // The newer version is the source and the older one is the target, so the step the newer
        // one has shows as removed.
        HttpResponse<String> compared = RunningProgram.send("POST", "/api/v1/mcp/compare-iflow-versions",
            "{\"sourceVersionId\":\"" + newer + "\",\"targetVersionId\":\"" + older + "\"}", RunningProgram.tokenWith("mcp:read"));
        assertThat(compared.statusCode()).as(compared.body()).isEqualTo(200);
        // The details of the change start with the version the step came from.
        assertThat(compared.body()).contains("\"changeType\":\"REMOVED\",\"details\":\"[1.0.2]", "LogPayloadScript");
    }

    /**
     * A version of an iFlow of the group, as its synchronization stores it, with the given steps.
     */
    private static String iflowVersion(String groupId, String version, int revision, String steps) {
        String id = UUID.randomUUID().toString();
        String payloadId = UUID.randomUUID().toString();
        // The process always has start event S1 and end event E1; steps is placed between them as
        // raw XML.
        String xml = "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"><bpmn2:process id=\"Process_1\">"
            + "<bpmn2:startEvent id=\"S1\"/>" + steps + "<bpmn2:endEvent id=\"E1\"/></bpmn2:process></bpmn2:definitions>";
        RunningProgram.jdbc().update("INSERT INTO blob_store_entry (id, entry_type, compressed, organization_id, payload) VALUES (?, "
            + "'TRACKED_OBJECT_PAYLOAD', FALSE, ?, ?)", payloadId, ORG, xml.getBytes(StandardCharsets.UTF_8));
        RunningProgram.jdbc().update("INSERT INTO tracked_object (id, agent_id, group_id, name, object_type, organization_id, payload_id, deleted, "
            + "version, revision) VALUES (?, ?, ?, 'Orders', 'CPI_IFLOW', ?, ?, FALSE, ?, ?)", id, agentId, groupId, ORG, payloadId, version, revision);
        return id;
    }

    /**
     * A stored iFlow of the agent with its XML: one mapping step and an HTTPS sender.
     */
    private static String iflow(String iflowAgentId, String name, String step) {
        String iflowId = UUID.randomUUID().toString();
        String payloadId = UUID.randomUUID().toString();
        String xml = "<bpmn2:definitions><bpmn2:collaboration><bpmn2:participant id=\"P1\" ifl:type=\"EndpointSender\" name=\"ERP\"/>"
            + "<bpmn2:messageFlow id=\"F1\" name=\"HTTPS\" sourceRef=\"P1\" targetRef=\"S1\"><key>ComponentType</key><value>HTTPS</value>"
            + "</bpmn2:messageFlow></bpmn2:collaboration><bpmn2:process id=\"Process_1\"><bpmn2:callActivity id=\"C1\" name=\"" + step + "\">"
            + "<key>activityType</key><value>Mapping</value></bpmn2:callActivity></bpmn2:process></bpmn2:definitions>";
        // The payload row is written first because the tracked object points at it through
        // payload_id.
        RunningProgram.jdbc().update("INSERT INTO blob_store_entry (id, entry_type, compressed, organization_id, payload) VALUES (?, "
            + "'TRACKED_OBJECT_PAYLOAD', FALSE, ?, ?)", payloadId, ORG, xml.getBytes(StandardCharsets.UTF_8));
        RunningProgram.jdbc().update("INSERT INTO tracked_object (id, agent_id, group_id, name, object_type, organization_id, payload_id, "
            + "deleted) VALUES (?, ?, ?, ?, 'CPI_IFLOW', ?, ?, FALSE)", iflowId, iflowAgentId, iflowId, name, ORG, payloadId);
        return iflowId;
    }

    /**
     * Sets the OpenAI API key of the running program; blank switches the AI features off again.
     */
    private static void useApiKey(String apiKey) {
        // Changes the setting on the live bean, so it applies to the whole running program, not
        // just this test.
        RunningProgram.bean(AiProperties.class).getOpenai().setApiKey(apiKey);
        // Closing the cached clients makes the next AI call build a client with the new key.
        RunningProgram.bean(PropertyBasedOpenAIClientProvider.class).closeClients();
    }

    /**
     * Posts one JSON-RPC body to /api/mcp. A null token sends no Authorization header, as for an
     * anonymous caller, and a null session sends no Mcp-Session-Id, as for initialize. Accept
     * lists both JSON and event streams because the MCP HTTP transport may answer with either. The
     * response body is read as a string.
     */
    private static HttpResponse<String> mcp(String token, String session, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + RunningProgram.context().getEnvironment().getProperty("local.server.port") + "/api/mcp"))
            .header("Accept", "application/json, text/event-stream")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (session != null) {
            request.header("Mcp-Session-Id", session);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
