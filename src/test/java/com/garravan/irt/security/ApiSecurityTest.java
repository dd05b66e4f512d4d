package com.garravan.irt.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.shared.auth.AccessTokensService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.password.PasswordEncoder;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Access rules of the running program: the error dispatch behind /api, the public API /api/v1 with
 * client-credentials tokens and the scopes its controllers ask for, the OAuth client management, the
 * licence upload and the licence sync (refused by the licence server stand-in).
 */
class ApiSecurityTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String AGENT_SEARCH = "/api/v1/agent/search";

    private static final List<String> clientIds = new ArrayList<>();
    private static final List<String> tokens = new ArrayList<>();

    @AfterAll
    static void removeClientsAndTokens() {
        clientIds.forEach(id -> RunningProgram.jdbc().update("DELETE FROM irt_oauth_client WHERE client_id = ?", id));
        tokens.forEach(RunningProgram.bean(AccessTokensService.class)::revokeToken);
    }

    @Test
    void errorInApiControllerKeepsItsStatusWhileErrorPathStaysClosed() throws Exception {
        // Deleting an unknown client throws in the controller: the container's error dispatch
        // must answer with that error, not with the 401 of an unauthenticated dispatch.
        String id = UUID.randomUUID().toString();
        String path = "/api/irt-oauth-client/" + id;
        HttpResponse<String> response = RunningProgram.delete(path, null);

        RunningProgram.assertRefused(response, "OAuth client " + id + " not found");
        JsonNode body = JSON.readTree(response.body());
        assertThat(body.path("status").asInt()).isEqualTo(response.statusCode());
        assertThat(body.path("path").asString()).isEqualTo(path);

        // Only the error dispatch is let through: /error asked for directly still needs a logon.
        assertThat(send("GET", "/error", null, null).statusCode()).isEqualTo(401);
    }

    @Test
    void refusalsUnderApiCarryTheirMessage() throws Exception {
        assertThat(message(RunningProgram.get("/api/tracked-object/group/" + UUID.randomUUID() + "/last-version")))
            .startsWith("Cannot find last version of non deleted Tracked Object by group id");
        assertThat(message(RunningProgram.post("/api/agent", "{\"systemId\":\"\",\"platform\":\"CPI\"}"))).isEqualTo("SystemID must be not empty");

        // A client without a user role is refused under /api by the access denied handler.
        HttpResponse<String> roleless = send("GET", "/api/agent/get-with-number-of-related-objects", null, clientToken("agent:read"));
        assertThat(roleless.statusCode()).isEqualTo(403);
        assertThat(message(roleless)).startsWith("Access Denied: Insufficient permissions");
    }

    @Test
    void publicApiGivesClientWithScopeTheControllersOwnAnswer() throws Exception {
        String token = clientToken("agent:read");
        // The client acts for its organization: the search finds that organization's agent.
        String agentId = UUID.randomUUID().toString();
        String systemId = "S" + agentId.substring(0, 8).toUpperCase();
        RunningProgram.jdbc().update("INSERT INTO agent (id, organization_id, system_id, platform, host, port, username, passwd, virtual, "
                + "has_confidential_data, secured_test_system, additional_data, reset_http_client_forcibly, protocol) "
                + "VALUES (?, ?, ?, 'CPI', '127.0.0.1', 1, 'tester', NULL, FALSE, FALSE, FALSE, '{}', FALSE, 'http')",
            agentId, RunningProgram.SEEDED_ORGANIZATION_ID, systemId);
        try {
            HttpResponse<String> search = send("POST", AGENT_SEARCH, "{}", token);
            assertThat(search.statusCode()).isEqualTo(200);
            assertThat(JSON.readTree(search.body()).isArray()).isTrue();
            assertThat(search.body()).contains(systemId);
        } finally {
            RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agentId);
        }

        // An unknown agent fails in the controller; the client sees that failure, not a 401.
        String unknownId = UUID.randomUUID().toString();
        RunningProgram.assertRefused(send("GET", "/api/v1/agent/" + unknownId, null, token), "Can't find agent with id " + unknownId);
    }

    @Test
    void publicApiRefusesClientWithoutScopeWith403() throws Exception {
        // A role that opens the internal API does not stand in for the scope the v1 controller asks for.
        String token = clientToken("ROLE_IRTAdmin ticket:read");

        HttpResponse<String> response = send("POST", AGENT_SEARCH, "{}", token);

        assertThat(response.statusCode()).isEqualTo(403);
    }

    @Test
    void publicApiRefusesRequestWithoutOrWithUnknownTokenWith401() throws Exception {
        HttpResponse<String> response = send("POST", AGENT_SEARCH, "{}", null);

        assertThat(response.statusCode()).isEqualTo(401);
        assertThat(response.body()).contains("Please login");

        // An unknown token is refused by the token filter as a session that has expired.
        assertThat(send("POST", AGENT_SEARCH, "{}", UUID.randomUUID().toString()).statusCode()).isEqualTo(401);
    }

    @Test
    void apiPathEndingLikeAStaticFileKeepsTheApiAccessRules() throws Exception {
        // A property name may end like a file name; the request is not one for a static resource.
        String path = "/api/properties/report.settings.json";

        assertThat(send("GET", path, null, null).statusCode()).isEqualTo(401);
        assertThat(RunningProgram.get(path).statusCode()).isEqualTo(200);
    }

    @Test
    void oauthClientIsCreatedGetsWorkingTokenAndIsDeleted() throws Exception {
        HttpResponse<String> created = RunningProgram.post("/api/irt-oauth-client",
            "{\"clientName\":\"security test api client\",\"scopes\":[\"agent:read\"]}");
        assertThat(created.statusCode()).isEqualTo(200);
        JsonNode credentials = JSON.readTree(created.body()).path("data");
        String clientId = credentials.path("clientId").asString();
        String clientSecret = credentials.path("clientSecret").asString();
        clientIds.add(clientId);

        String token = token(clientId, clientSecret);
        assertThat(send("POST", AGENT_SEARCH, "{}", token).statusCode()).isEqualTo(200);

        String id = null;
        for (JsonNode client : JSON.readTree(RunningProgram.get("/api/irt-oauth-client").body()).path("data")) {
            if (clientId.equals(client.path("clientId").asString())) {
                id = client.path("id").asString();
                assertThat(client.path("additionalData").asString()).contains("agent:read");
                assertThat(client.toString()).doesNotContain(clientSecret);
            }
        }
        assertThat(id).isNotNull();

        assertThat(RunningProgram.delete("/api/irt-oauth-client/" + id, null).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject(
            "SELECT count(*) FROM irt_oauth_client WHERE client_id = ?", Integer.class, clientId)).isZero();
        assertThat(tokenResponse(clientId, clientSecret).statusCode()).isEqualTo(401);
    }

    @Test
    void licenceUploadRefusesForgedObjectLicence() throws Exception {
        String objectId = UUID.randomUUID().toString();
        String forged = "[{\"licenseId\":\"" + UUID.randomUUID() + "\",\"objectId\":\"" + objectId
            + "\",\"objectType\":\"CPI_IFLOW\",\"module\":\"TESTING\",\"validTill\":\"2099-12-31\","
            + "\"licenseModelVersion\":\"V2\",\"signature\":\"Zm9yZ2Vk\"}]";

        HttpResponse<String> response = RunningProgram.post("/api/license/save-signed-license-data", forged);

        RunningProgram.assertRefused(response, "Couldn't save signed license data: Provided object licenses are not valid");
        assertThat(RunningProgram.jdbc().queryForObject(
            "SELECT count(*) FROM irt_license_item WHERE tracked_object_id = ?", Integer.class, objectId)).isZero();
    }

    @Test
    void productLicenceUploadIsReadAndRefusedByTheSignatureCheck() throws Exception {
        String licenseId = UUID.randomUUID().toString();
        String licence = "{\"licenseId\":\"" + licenseId + "\",\"customerName\":\"Acme\",\"modules\":[\"TESTING\"],"
            + "\"validTill\":\"2099-12-31\",\"licenseModelVersion\":\"V2\",\"signature\":\"Zm9yZ2Vk\"}";
        HttpResponse<String> response = RunningProgram.post("/api/license/save-signed-license-data", licence);

        // the licence is read, then refused by its signature: without the licence server's key none is valid
        RunningProgram.assertRefused(response, "Couldn't save signed license data: The license is not signed by the license server");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM irt_license WHERE id = ?", Integer.class, licenseId)).isZero();
    }

    @Test
    void licenceSyncAnswersTheLicenceServersRefusal() throws Exception {
        String licenseId = "LIC-" + UUID.randomUUID();

        HttpResponse<String> response = RunningProgram.post("/api/license/sync", licenseId);

        // the licence server stand-in knows no licence: its refusal is the answer, nothing is stored
        assertThat(response.statusCode()).as(response.body()).isEqualTo(500);
        assertThat(message(response)).startsWith("The license server could not be reached: ");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM irt_license WHERE id = ?", Integer.class, licenseId)).isZero();
    }

    private static String message(HttpResponse<String> response) {
        return JSON.readTree(response.body()).path("message").asString();
    }

    private static String clientToken(String scope) throws Exception {
        String clientId = "security-test-" + UUID.randomUUID();
        String clientSecret = UUID.randomUUID().toString();
        clientIds.add(clientId);
        RunningProgram.jdbc().update(
            "INSERT INTO irt_oauth_client (id, client_name, client_id, organization_id, creation_date, created_by, additional_data, client_secret) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            UUID.randomUUID().toString(), "security test client", clientId, RunningProgram.SEEDED_ORGANIZATION_ID,
            new Timestamp(System.currentTimeMillis()), "admin@irt.local", "{\"scope\":\"" + scope + "\"}",
            RunningProgram.bean(PasswordEncoder.class).encode(clientSecret)
        );
        return token(clientId, clientSecret);
    }

    private static String token(String clientId, String clientSecret) throws Exception {
        HttpResponse<String> response = tokenResponse(clientId, clientSecret);
        assertThat(response.statusCode()).isEqualTo(200);
        String token = JSON.readTree(response.body()).path("access_token").asString();
        tokens.add(token);
        return token;
    }

    private static HttpResponse<String> tokenResponse(String clientId, String clientSecret) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + "/oauth/token"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> send(String method, String path, String json, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String baseUrl() {
        return "http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port");
    }
}
