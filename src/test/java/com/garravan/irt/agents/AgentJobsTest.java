/*
 * Exercises the agent jobs of the running program through HTTP and checks what they stored by
 * reading the database directly over JDBC. One shared agent is created before all tests and
 * removed with its tracked objects afterwards. Each test that needs its own agent, landscape,
 * property or tenant package makes it under a random name and deletes the rows directly in a
 * finally block. The helpers build the escaped agent JSON, send public v1 requests with a freshly
 * stored token of agent scopes, and unwrap the "data" member that internal API answers carry after
 * asserting status 200.
 */
package com.garravan.irt.agents;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.SynchronizationBehindLicenceCheck;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.idp.SamlResponseSignerService;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ArrayList;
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

    /**
     * The seeded organization; property rows and directly stored tracked objects are tied to it.
     */
    private static final String ORGANIZATION_ID = RunningProgram.SEEDED_ORGANIZATION_ID;
    /**
     * Parses response bodies and serializes the agent id list sent to the connection test.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    /**
     * The agent shared by the connection, synchronization and entity descriptor tests, set once
     * before all tests and deleted after them.
     */
    private static String agentId;

    /**
     * JUnit requires a static method here because instances are made per test method; it runs once
     * before any test of the class.
     */
    @BeforeAll
    static void createAgentAtTheTenant() throws Exception {
        // The key of stored agent secrets, which a deployment gives in IRT_CIPHER_SECRET (README).
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            // Set only when neither the system property nor the environment variable gives a key,
            // so a configured key wins. It must be in place before createAgent below, whose first
            // request may start the program if no other test class has.
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "agent-jobs-test-secret");
        }
        // the key of the custom IdP's stored private keys (CustomIdpPrivateKeyEncryptionUtils)
        if (System.getProperty("irt.custom-idp.key-encryption-secret") == null && System.getenv("IRT_CUSTOM_IDP_KEY_ENCRYPTION_SECRET") == null) {
            // Same rule as the cipher key: only a missing property and variable lead to this
            // value, and it is set before the first request can start the program.
            System.setProperty("irt.custom-idp.key-encryption-secret", "agent-jobs-test-idp-secret");
        }
        // "AG_" plus the first eight characters of a random UUID, such as "AG_3f9a1c2e", so runs
        // and tests do not collide on system ids.
        agentId = createAgent("AG_" + UUID.randomUUID().toString().substring(0, 8));
    }

    /**
     * Runs once after all tests.
     */
    @AfterAll
    static void removeAgent() {
        // The tracked objects that refer to the agent by agent_id go before the agent row itself.
        RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
        RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agentId);
    }

    /**
     * Follows one agent through creation, reading, internal and public updates and deletion.
     */
    @Test
    void agentIsCreatedUpdatedWithItsSecretsKeptAndDeletedWithItsTrackedObjects() throws Exception {
        String systemId = "AG_" + UUID.randomUUID().toString().substring(0, 8);
        String id = createAgent(systemId);
        JsonNode agent = data(RunningProgram.get("/api/agent/" + id));
        // Reading masks the password with "SECURED", and the client secret inside the
        // additionalData string the same way.
        assertThat(agent.path("password").asString()).isEqualTo("SECURED");
        assertThat(agent.path("additionalData").asString()).contains("\"clientSecret\":\"SECURED\"");
        String storedPassword = RunningProgram.jdbc().queryForObject("SELECT passwd FROM agent WHERE id = ?", String.class, id);
        // The stored column is neither blank nor the plain "secret" sent, and its value is kept to
        // compare after the updates.
        assertThat(storedPassword).isNotBlank().isNotEqualTo("secret");

        // the stub sent back keeps the stored secret; the other fields change
        ((tools.jackson.databind.node.ObjectNode) agent).put("port", 8443);
        // The agent read back still carries "SECURED"; the following query shows that sending it
        // back leaves passwd unchanged while the port becomes 8443.
        assertThat(RunningProgram.put("/api/agent", agent.toString()).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForMap("SELECT port, passwd FROM agent WHERE id = ?", id))
            .containsEntry("port", 8443).containsEntry("passwd", storedPassword);

        // the public API update changes only the fields it is given
        HttpResponse<String> publicUpdate = publicApi("PUT", "/api/v1/agent", "{\"id\":\"" + id + "\",\"username\":\"other\"}");
        // The public update names only id and username.
        assertThat(publicUpdate.statusCode()).as(publicUpdate.body()).isEqualTo(200);
        // Host and the port set by the earlier update survive, the username changes and the stored
        // password is untouched, so omitted fields are not cleared.
        assertThat(RunningProgram.jdbc().queryForMap("SELECT host, port, username, passwd FROM agent WHERE id = ?", id))
            .containsEntry("host", "127.0.0.1").containsEntry("port", 8443).containsEntry("username", "other").containsEntry("passwd", storedPassword);

        // Stored straight through the DAO so the deletion can be shown to remove the agent's
        // tracked objects too.
        storeIFlow(id, "Orders");

        // The delete request carries no body.
        assertThat(RunningProgram.delete("/api/agent/" + id, null).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM agent WHERE id = ?", Integer.class, id)).isZero();
        // No tracked object with the agent's id remains after the delete.
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM tracked_object WHERE agent_id = ?", Integer.class, id)).isZero();
        // After deletion the lookup by system id is refused with the job's message.
        RunningProgram.assertRefused(RunningProgram.get("/api/agent/system-id/" + systemId), "Can't find agent with system id " + systemId);
    }

    @Test
    void invalidAgentIsRefused() throws Exception {
        // The system id is only checked as never stored; both requests below are refused.
        String systemId = "AG_" + UUID.randomUUID().toString().substring(0, 8);
        // a CPI agent on Cloud Foundry needs the client of its iFlows; a host carries no scheme
        RunningProgram.assertRefused(RunningProgram.post("/api/agent", agentJson(systemId, "127.0.0.1", "")), "IFlow Client Id must not be empty");
        // This request carries the client fields, so it passes the client id check and fails on
        // the scheme in the host instead.
        RunningProgram.assertRefused(RunningProgram.post("/api/agent", agentJson(systemId, "http://127.0.0.1",
            "\\\"clientId\\\":\\\"cid\\\",\\\"clientSecret\\\":\\\"csecret\\\",")), "Host shouldn't start with 'http://' or 'https://'");
        // Neither refused request left an agent row.
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM agent WHERE system_id = ?", Integer.class, systemId)).isZero();
    }

    /**
     * Covers the smart configuration jobs on one agent made from a tenant URL.
     */
    @Test
    void smartConfigurationCreatesAnAgentFromTheTenantUrl() throws Exception {
        // The "_2" suffix of the last request below builds on this id.
        String systemId = "AG_" + UUID.randomUUID().toString().substring(0, 8);
        JsonNode agent = data(RunningProgram.post("/api/agent-smart-configuration/create",
            "{\"systemId\":\"" + systemId + "\",\"platform\":\"CPI\",\"cloudPlatformType\":\"cloud_foundry\","
                + "\"tenantHost\":\"https://127.0.0.1/itspaces/shell\"}"));
        // The cleanup in finally runs whether or not the assertions pass.
        try {
            assertThat(agent.path("host").asString()).isEqualTo("127.0.0.1");
            assertThat(agent.path("port").asInt()).isEqualTo(443);
            assertThat(agent.path("protocol").asString()).isEqualTo("https");
            assertThat(agent.path("additionalData").asString()).contains("\"cloudPlatformType\":\"CLOUD_FOUNDRY\"");

            // the public API at the tenant's API url, reached with an OAuth client credentials token
            String tenantUrl = "http://127.0.0.1:" + CpiTenantContent.port();
            assertThat(RunningProgram.post("/api/agent-smart-configuration/public-api-configuration", "{\"agentId\":\"" + agent.path("id").asString()
                + "\",\"host\":\"" + tenantUrl + "\",\"oauthTokenUrl\":\"" + tenantUrl + "/oauth/token\",\"clientId\":\"api\",\"clientSecret\":\"s\"}")
                .statusCode()).isEqualTo(200);
            // A connection test of the single agent; its first entry holds the tests, among which
            // the public API one must now succeed.
            JsonNode tests = data(RunningProgram.post("/api/agent/test", "[\"" + agent.path("id").asString() + "\"]")).path("entries").get(0).path("tests");
            assertThat(tests.valueStream().filter(test -> test.path("title").asString().equals("Public API Access")).findFirst().orElseThrow()
                .path("status").asString()).isEqualTo("SUCCESS");

            // the sample landscape: the agent as development system, then a virtual production system
            HttpResponse<String> sample = RunningProgram.post("/api/agent-smart-configuration/" + agent.path("id").asString() + "/sample-composite-landscape", "{}");
            // The body is the assertion's description, so a failure shows the job's answer.
            assertThat(sample.statusCode()).as(sample.body()).isEqualTo(200);
            // Ordering by order_num checks that Development comes before Production.
            assertThat(RunningProgram.jdbc().queryForList("SELECT i.system_description FROM landscape_item i JOIN landscape l ON l.id = i.landscape_id"
                + " WHERE i.agent_id = ? ORDER BY i.order_num", String.class, agent.path("id").asString())).containsExactly("Development", "Production");
            String unknownId = UUID.randomUUID().toString();
            // An unknown agent id is refused with its id in the message.
            RunningProgram.assertRefused(RunningProgram.post("/api/agent-smart-configuration/" + unknownId + "/sample-composite-landscape", "{}"),
                "Agent " + unknownId + " not found.");
        } finally {
            // Landscapes are found through their items, so they must go before the items are
            // deleted; afterwards the subquery would find nothing.
            RunningProgram.jdbc().update("DELETE FROM landscape WHERE id IN (SELECT landscape_id FROM landscape_item WHERE agent_id = ?)", agent.path("id").asString());
            RunningProgram.jdbc().update("DELETE FROM landscape_item WHERE agent_id = ?", agent.path("id").asString());
            // The agent row goes last, after the rows that refer to it.
            RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agent.path("id").asString());
        }
        // Runs only after the try completed; without a tenant host the creation is refused.
        RunningProgram.assertRefused(RunningProgram.post("/api/agent-smart-configuration/create", "{\"systemId\":\"" + systemId + "_2\",\"platform\":\"CPI\"}"), "Tenant host must be defined");
    }

    @Test
    void smartWebApiConfigurationChecksTheTenantWithTheNewCredentials() throws Exception {
        // Only the agent created from it is used below.
        String systemId = "AG_" + UUID.randomUUID().toString().substring(0, 8);
        String id = createAgent(systemId);
        String user = "web-" + UUID.randomUUID();
        try {
            HttpResponse<String> configured = RunningProgram.post("/api/agent-smart-configuration/web-api-configuration",
                "{\"agentId\":\"" + id + "\",\"username\":\"" + user + "\",\"password\":\"pw\"}");
            // The first configuration registers the user with "pw" at the tenant.
            assertThat(configured.statusCode()).as(configured.body()).isEqualTo(200);
            // the tenant knows the user with its first password: the check with another one fails
            HttpResponse<String> refused = RunningProgram.post("/api/agent-smart-configuration/web-api-configuration",
                "{\"agentId\":\"" + id + "\",\"username\":\"" + user + "\",\"password\":\"other\"}");
            // The same user with another password fails the check; assertRefused is not used
            // because the message has a variable tail after the prefix.
            assertThat(refused.statusCode()).as(refused.body()).isEqualTo(500);
            assertThat(JSON.readTree(refused.body()).path("message").asString()).startsWith(systemId + ": Error while accessing Web API:\n");
            String unknownId = UUID.randomUUID().toString();
            // A request with only an unknown agent id is refused before any credentials are
            // needed.
            RunningProgram.assertRefused(RunningProgram.post("/api/agent-smart-configuration/web-api-configuration", "{\"agentId\":\"" + unknownId + "\"}"),
                "Agent " + unknownId + " not found.");
        } finally {
            RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", id);
        }
    }

    @Test
    void entityDescriptorOfACustomIdpAgentCarriesTheCertificateMadeForItOnce() throws Exception {
        // Extra additional-data members switch on the custom IdP and give its SSO URL, after the
        // client fields the CPI agent needs.
        String id = createAgent("AG_" + UUID.randomUUID().toString().substring(0, 8), "\\\"clientId\\\":\\\"cid\\\",\\\"clientSecret\\\":\\\"csecret\\\","
            + "\\\"useCustomIdp\\\":true,\\\"ssoUrl\\\":\\\"https://tenant.example.com/saml2/idp/acs\\\",");
        try {
            HttpResponse<String> first = entityDescriptor(id);
            assertThat(first.statusCode()).as(first.body()).isEqualTo(200);
            // (?s) lets the dot match line breaks, so the Base64 text between the certificate tags
            // is kept and the rest of the XML dropped.
            String certificate = first.body().replaceAll("(?s).*<ds:X509Certificate>(.*)</ds:X509Certificate>.*", "$1");
            X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)));
            // The subject name is built from the agent id, e.g. "CN=garravan-irt-" followed by it.
            assertThat(parsed.getSubjectX500Principal().getName()).isEqualTo("CN=garravan-irt-" + id);
            // Verifying with the certificate's own public key throws unless it is self-signed with
            // the matching key.
            parsed.verify(parsed.getPublicKey());
            // made once: the next descriptor has the same certificate; the SAML signer reads its key
            assertThat(entityDescriptor(id).body()).contains(certificate);
            // The SAML signer finds the private key stored for this agent and signs a response for
            // a request id.
            assertThat(RunningProgram.bean(SamlResponseSignerService.class).sign(id, "_request1")).isNotBlank();
        } finally {
            // The ids of the blob store entries and the OAuth client are read from the agent's
            // additional data before the agent row is deleted.
            JsonNode additionalData = JSON.readTree(RunningProgram.jdbc().queryForObject("SELECT additional_data FROM agent WHERE id = ?", String.class, id));
            RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (?, ?)", additionalData.path("certificateEntryId").asString(),
                additionalData.path("privateKeyEntryId").asString());
            RunningProgram.jdbc().update("DELETE FROM irt_oauth_client WHERE client_id = ?", additionalData.path("idpApiClientId").asString());
            RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", id);
        }
        // an agent without the custom IdP gets none
        RunningProgram.assertRefused(entityDescriptor(agentId), "Agent " + RunningProgram.jdbc().queryForObject("SELECT system_id FROM agent WHERE id = ?",
            String.class, agentId) + " doesn't use the custom identity provider");
    }

    /**
     * Runs the connection test of the shared CPI agent.
     */
    @Test
    void connectionTestReportsEachAccessOfTheTenant() throws Exception {
        // One agent id in, so the first entry is its result.
        JsonNode entry = data(RunningProgram.post("/api/agent/test", "[\"" + agentId + "\"]")).path("entries").get(0);
        // Keyed by title; a repeated title would keep only its last status.
        Map<String, String> statusByTitle = new java.util.HashMap<>();
        entry.path("tests").forEach(test -> statusByTitle.put(test.path("title").asString(), test.path("status").asString()));
        assertThat(statusByTitle).containsEntry("Web API Access", "SUCCESS").containsEntry("Public API Access", "SUCCESS")
            .containsEntry("Partner Directory Access", "SUCCESS");

        // The results of the group are fetched again by the group id of the test run; there is one
        // per test.
        JsonNode results = data(RunningProgram.post("/api/agent/test/results", "[\"" + entry.path("groupId").asString() + "\"]"));
        assertThat(results).hasSize(entry.path("tests").size());
        // An unknown group id gives empty data, not a refusal.
        assertThat(data(RunningProgram.post("/api/agent/test/results", "[\"" + UUID.randomUUID() + "\"]"))).isEmpty();
    }

    /**
     * Two PRO agents, one with the right and one with a wrong password, tested in one request.
     */
    @Test
    void proConnectionTestReachesDirectoryAndRepositoryOfThePiSystemWithTheAgentsPassword() throws Exception {
        int piPort = RunningProgram.standIns().getPi().port();
        // Two random system ids with "changeit" and "wrong"; Map.of keeps no order, so the entries
        // are matched by system id later, not by position.
        Map<String, String> passwordBySystemId = Map.of("PI-" + UUID.randomUUID().toString().substring(0, 8), "changeit",
            "PI-" + UUID.randomUUID().toString().substring(0, 8), "wrong");
        List<String> ids = new ArrayList<>();
        // Collects the system ids first; each is replaced by the agent id once the agent exists.
        passwordBySystemId.forEach((systemId, password) -> ids.add(systemId));
        // Loops over a snapshot while elements of ids are replaced, so indexOf always finds the
        // system id still to replace.
        for (String systemId : List.copyOf(ids)) {
            // The additionalData string carries the JMS port as escaped JSON.
            HttpResponse<String> created = RunningProgram.post("/api/agent", "{\"systemId\":\"" + systemId + "\",\"platform\":\"PRO\",\"host\":\"127.0.0.1\",\"port\":"
                + piPort + ",\"protocol\":\"http\",\"username\":\"PIUSER\",\"password\":\"" + passwordBySystemId.get(systemId)
                + "\",\"additionalData\":\"{\\\"jmsPort\\\":" + piPort + "}\"}");
            assertThat(created.statusCode()).as(created.body()).isEqualTo(200);
            // Creation returns no id, so it is looked up by system id.
            ids.set(ids.indexOf(systemId), data(RunningProgram.get("/api/agent/system-id/" + systemId)).path("id").asString());
        }
        try {
            // Both agent ids are sent as a JSON array in one request.
            JsonNode entries = data(RunningProgram.post("/api/agent/test", JSON.writeValueAsString(ids))).path("entries");
            assertThat(entries).hasSize(2);
            entries.forEach(entry -> {
                // Each entry is matched to its password through the system id it reports.
                boolean rightPassword = "changeit".equals(passwordBySystemId.get(entry.path("systemId").asString()));
                // Each PI agent gets exactly two tests, all SUCCESS with the right password and
                // all ERROR with the wrong one.
                assertThat(entry.path("tests")).hasSize(2).allSatisfy(test -> assertThat(test.path("status").asString()).as(test.toString())
                    .isEqualTo(rightPassword ? "SUCCESS" : "ERROR"));
            });
        } finally {
            // Deletes both agents whatever the assertions found.
            ids.forEach(id -> RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", id));
        }
    }

    @Test
    void synchronizationOfTheAgentIsRefusedWithoutLicence() throws Exception {
        // The request names the registry and object types to synchronize; the answer gives the
        // result id to poll.
        JsonNode started = data(RunningProgram.post("/api/ctt/agent/" + agentId + "/sync",
            "{\"registryTypes\":[\"CLOUD_INTEGRATION\"],\"objectTypes\":[\"CPI_IFLOW\"]}"));
        assertThat(started.path("agentId").asString()).isEqualTo(agentId);
        assertThat(started.path("synchronizedObjectTypes").toString()).contains("CPI_IFLOW");
        // Result URL of this run under its agent.
        String resultPath = "/api/ctt/agent/" + agentId + "/sync/" + started.path("synchronizationResultId").asString();

        // Null until the first poll, which the loop condition allows for.
        JsonNode result = null;
        // At most 100 polls 200 ms apart, about 20 seconds, ending early once the run reports it
        // has finished.
        for (int attempt = 0; attempt < 100 && !(result != null && result.path("synchronizationFinished").asBoolean()); attempt++) {
            Thread.sleep(200);
            result = data(RunningProgram.get(resultPath));
        }
        // If the run never finished, the last polled result is shown as the failure description.
        assertThat(result.path("synchronizationFinished").asBoolean()).as(result.toString()).isTrue();
        // the seeded organization has no licence: the run stops before it reads the tenant
        assertThat(result.path("synchronizationFailed").asBoolean()).isTrue();
        // The failure is about the licence, whatever the case of the word.
        assertThat(result.path("errorMessage").asString()).containsIgnoringCase("license");
        assertThat(result.path("stage").asString()).isEqualTo("SYNCHRONIZATION_FINISHED");
        // Nothing was stored for the shared agent.
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM tracked_object WHERE agent_id = ?", Integer.class, agentId)).isZero();

        // the result belongs to its agent; unknown agents cannot be synchronized
        String unknownId = UUID.randomUUID().toString();
        String resultId = started.path("synchronizationResultId").asString();
        // A known result id under an unknown agent is not found.
        RunningProgram.assertRefused(RunningProgram.get("/api/ctt/agent/" + unknownId + "/sync/" + resultId), "Synchronization result " + resultId + " was not found");
        RunningProgram.assertRefused(RunningProgram.post("/api/ctt/agent/" + unknownId + "/sync", "{\"registryTypes\":[\"CLOUD_INTEGRATION\"]}"),
            "Can't find agent with id " + unknownId);
        // An empty name list leaves nothing to synchronize and is refused.
        RunningProgram.assertRefused(RunningProgram.post("/api/ctt/agent/" + agentId + "/sync-by-cpi-object-names", "[]"), "No objects to synchronize were found");
    }

    /**
     * Checks that the public API run touches only the iFlow it is given.
     */
    @Test
    void publicApiSynchronizesTheGivenIFlowsOnly() throws Exception {
        // One random suffix makes the package and iFlow names unique to this run.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String given = "Invoices_" + suffix;
        String other = "Orders_" + suffix;
        CpiTenantContent.createPackage("Public_" + suffix);
        CpiTenantContent.uploadIFlow("Public_" + suffix, given, iFlowZip(given, "1"));
        CpiTenantContent.uploadIFlow("Public_" + suffix, other, iFlowZip(other, "1"));
        try {
            // both iFlows stored by a synchronization of the agent, then changed on the tenant
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId));
            // The tracked-object id of the iFlow the public request will name.
            String iFlowId = RunningProgram.jdbc().queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = ?", String.class, agentId, given);
            for (String name : List.of(given, other)) {
                // Each iFlow is replaced at the tenant by a version with mark "2"; the tenant
                // accepts the update with 202.
                assertThat(CpiTenantContent.call("PUT", "/api/v1/IntegrationDesigntimeArtifacts(Id='" + name + "',Version='active')",
                    "{\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(iFlowZip(name, "2")) + "\"}").statusCode()).isEqualTo(202);
            }

            // The public request names only one tracked iFlow.
            HttpResponse<String> started = publicApi("POST", "/api/v1/ctt/agent/" + agentId + "/sync-iflows", "{\"iflowIds\":[\"" + iFlowId + "\"]}");
            // The body is the failure description.
            assertThat(started.statusCode()).as(started.body()).isEqualTo(200);
            // Public API answers are read as the top-level JSON, without the "data" wrapper of the
            // internal API.
            String synchronizationId = JSON.readTree(started.body()).path("synchronizationResultId").asString();
            // the run is limited to the named iFlow
            assertThat(data(RunningProgram.get("/api/ctt/agent/" + agentId + "/sync/" + synchronizationId))
                .path("trackedObjectsSynchronizationFilter").toString()).contains(given);
            // Same polling as above, through the public API.
            JsonNode result = null;
            for (int attempt = 0; attempt < 100 && !(result != null && result.path("synchronizationFinished").asBoolean()); attempt++) {
                Thread.sleep(200);
                // Each poll must answer 200 before its body is read.
                HttpResponse<String> polled = publicApi("GET", "/api/v1/ctt/agent/" + agentId + "/sync/" + synchronizationId, null);
                assertThat(polled.statusCode()).as(polled.body()).isEqualTo(200);
                result = JSON.readTree(polled.body());
            }
            // The run has reached its final stage.
            assertThat(result.path("stage").asString()).isEqualTo("SYNCHRONIZATION_FINISHED");
            // refused by the licence check; from the step after it the given iFlow gets its new version, the other one none
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.refused(synchronizationId));
            // Only the given iFlow has a previous version, so only it was stored again.
            assertThat(RunningProgram.jdbc().queryForList("SELECT name FROM tracked_object WHERE agent_id = ? AND name IN (?, ?) AND previous_version_id IS NOT NULL",
                String.class, agentId, given, other)).containsExactly(given);

            // no iFlow of the request: nothing to synchronize
            RunningProgram.assertRefused(publicApi("POST", "/api/v1/ctt/agent/" + agentId + "/sync-iflows", "{\"iflowIds\":[\"" + UUID.randomUUID() + "\"]}"),
                "No objects to synchronize were found");
        } finally {
            // Links are removed first, found through tracked objects that must still exist for the
            // subquery.
            RunningProgram.jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", agentId);
            // Removes every tracked object of the shared agent, including those of the earlier
            // synchronization.
            RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
            CpiTenantContent.call("DELETE", "/api/v1/IntegrationPackages('Public_" + suffix + "')", null);
        }
    }

    /**
     * Stores, reads, replaces and deletes organization properties.
     */
    @Test
    void propertiesAreStoredWithPasswordsEncryptedAndCronExpressionsChecked() throws Exception {
        // A plain flag whose value comes back as written.
        String flag = "agentJobsTestFlag";
        // The property whose value is returned encrypted, as asserted below.
        String password = "pwdAgentJobsTest";
        try {
            // Both properties in one JSON object of name to value.
            assertThat(RunningProgram.post("/api/properties", "{\"" + flag + "\":\"on\",\"" + password + "\":\"s3cret\"}").statusCode()).isEqualTo(200);
            assertThat(data(RunningProgram.get("/api/properties/" + flag)).path("value").asString()).isEqualTo("on");
            String encrypted = data(RunningProgram.get("/api/properties/" + password)).path("value").asString();
            // The stored value differs from the plain "s3cret" and is kept for comparison.
            assertThat(encrypted).isNotBlank().isNotEqualTo("s3cret");

            // the stub keeps the stored password, other values are replaced
            assertThat(RunningProgram.post("/api/properties", "{\"" + flag + "\":\"off\",\"" + password + "\":\"SECURED\"}").statusCode()).isEqualTo(200);
            // The flag was replaced by "off".
            assertThat(data(RunningProgram.get("/api/properties/" + flag)).path("value").asString()).isEqualTo("off");
            // Sending "SECURED" left the encrypted value as it was.
            assertThat(data(RunningProgram.get("/api/properties/" + password)).path("value").asString()).isEqualTo(encrypted);

            // An invalid expression is refused with its text in the message, so nothing is stored
            // for it.
            RunningProgram.assertRefused(RunningProgram.post("/api/properties", "{\"schedulerCron\":\"not a cron\"}"), "'not a cron' is not valid cron expression");
            // a Quartz expression with '?' for the day of week is kept as written
            assertThat(RunningProgram.post("/api/properties", "{\"resultNotificationCron\":\"0 0 3 * * ?\"}").statusCode()).isEqualTo(200);
            // The value is kept exactly as sent.
            assertThat(data(RunningProgram.get("/api/properties/resultNotificationCron")).path("value").asString()).isEqualTo("0 0 3 * * ?");
            // the configuration properties come with their defaults
            assertThat(data(RunningProgram.get("/api/properties")).has("openAiDefaultModel")).isTrue();

            // Deletion takes a JSON array of names as its body.
            assertThat(RunningProgram.delete("/api/properties", "[\"" + flag + "\",\"" + password + "\"]").statusCode()).isEqualTo(200);
            // Neither name remains for the organization.
            assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM property WHERE organization_id = ? AND name IN (?, ?)",
                Integer.class, ORGANIZATION_ID, flag, password)).isZero();
        } finally {
            // Also removes resultNotificationCron; schedulerCron was refused and never stored.
            RunningProgram.jdbc().update("DELETE FROM property WHERE organization_id = ? AND name IN (?, ?, 'resultNotificationCron')", ORGANIZATION_ID, flag, password);
        }
    }

    /**
     * Builds a revision 1 CPI iFlow for the agent with a new random group id and both dates set to
     * now, then inserts it through the DAO.
     */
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
        // Additional data is serialized before the insert.
        trackedObject.serializeAdditionalData();
        RunningProgram.bean(TrackedObjectDao.class).insert(trackedObject, false);
        return trackedObject;
    }

    /**
     * An iFlow zip whose start event carries the mark.
     */
    private static byte[] iFlowZip(String id, String mark) throws Exception {
        // The zip holds one .iflw file under the path named after the id; only the start event id
        // changes with the mark, so mark "2" gives different content from mark "1".
        return CpiTenantContent.iFlow(id, "src/main/resources/scenarioflows/integrationflow/" + id + ".iflw",
            "<bpmn2:definitions xmlns:bpmn2=\"bpmn\"><bpmn2:startEvent id=\"StartEvent_" + mark + "\"/></bpmn2:definitions>");
    }

    /**
     * The default client fields a CPI agent on Cloud Foundry needs.
     */
    private static String createAgent(String systemId) throws Exception {
        // Escaped for the additionalData string and ending with a comma, as agentJson expects.
        return createAgent(systemId, "\\\"clientId\\\":\\\"cid\\\",\\\"clientSecret\\\":\\\"csecret\\\",");
    }

    /**
     * Asserts the creation succeeded, then finds the new id through the system id lookup.
     */
    private static String createAgent(String systemId, String additionalFields) throws Exception {
        HttpResponse<String> created = RunningProgram.post("/api/agent", agentJson(systemId, "127.0.0.1", additionalFields));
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
        // A new token is stored on each call, holding the agent read, agent manage and
        // synchronization scopes.
        String token = RunningProgram.bean(AccessTokensService.class).storeToken(new IrtAuthenticationToken("admin@irt.local", ORGANIZATION_ID,
            List.of(new SimpleGrantedAuthority("agent:read"), new SimpleGrantedAuthority("agent:manage"),
                new SimpleGrantedAuthority("ctt:sync")), AccountType.IRT_USER));
        // A new HTTP client per call; the URL is built from the port the running program bound.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port") + path))
            .header("Authorization", "Bearer " + token)
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * PUT of the agent's entity descriptor as a browser downloads it (any content type).
     */
    private static HttpResponse<String> entityDescriptor(String id) throws Exception {
        // No Accept or Content-Type header is sent, so the server chooses the response content
        // type.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + RunningProgram.context().getEnvironment().getProperty("local.server.port") + "/api/agent/" + id + "/entity-descriptor"))
            .header("Authorization", "Bearer " + RunningProgram.adminToken())
            .PUT(HttpRequest.BodyPublishers.noBody())
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Fails with the body as description unless the status is 200.
     */
    private static JsonNode data(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        // A missing "data" member gives a missing node rather than null.
        return JSON.readTree(response.body()).path("data");
    }
}
