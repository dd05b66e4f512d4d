/*
 * Shared setup for the B2B job tests. Each instance records the OAuth clients, access tokens and
 * agents it creates, and cleanUp deletes the agents and clients, revokes the tokens and empties
 * the lists, so one instance can serve test after test. A token is obtained by inserting a client
 * row with a hashed secret and then calling /oauth/token with the client-credentials grant and
 * HTTP Basic authentication. Agent passwords are encrypted with the cipher, so ensureCipherSecret
 * must run before cpiAgent. The static send helpers address the running program on its local port.
 */
package com.garravan.irt.b2b;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.util.cipher.GarravanCipher;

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

import org.springframework.security.crypto.password.PasswordEncoder;

import tools.jackson.databind.ObjectMapper;

/**
 * Shared setup of the B2B and Event Mesh job tests: OAuth clients of the seeded organization with the
 * scopes the public controllers ask for and their tokens, agents of the organization, all removed by
 * {@link #cleanUp()}.
 */
final class B2BApiClient {

    static final String ORGANIZATION_ID = RunningProgram.SEEDED_ORGANIZATION_ID;
    /**
     * Also imported statically by B2BJobsTest to read response bodies.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One client is reused for every request and for the token calls.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Ids and tokens created by this instance, kept until cleanUp.
     */
    private final List<String> clientIds = new ArrayList<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<String> agentIds = new ArrayList<>();

    /**
     * The key of stored agent secrets (README, IRT_CIPHER_SECRET), which request contexts and
     * Event Mesh connections need.
     */
    static void ensureCipherSecret() {
        // Only a missing secret is filled in; one given by property or environment wins.
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "b2b-test-secret");
        }
    }

    /**
     * A token of a new OAuth client of the organization holding the given scopes.
     */
    String clientToken(String scopes) throws Exception {
        // A random client id keeps parallel or repeated runs from colliding on client_id.
        String clientId = "b2b-test-" + UUID.randomUUID();
        String clientSecret = UUID.randomUUID().toString();
        // Recorded before the insert, so cleanUp also tries to delete a client whose token call
        // failed.
        clientIds.add(clientId);
        // The database keeps only the PasswordEncoder hash of the secret, while the plain secret
        // stays here for the Basic header. The scopes are a space-separated string inside
        // additional_data.
        RunningProgram.jdbc().update(
            "INSERT INTO irt_oauth_client (id, client_name, client_id, organization_id, creation_date, created_by, additional_data, client_secret) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            UUID.randomUUID().toString(), "b2b test client", clientId, ORGANIZATION_ID,
            new Timestamp(System.currentTimeMillis()), "admin@irt.local", "{\"scope\":\"" + scopes + "\"}",
            RunningProgram.bean(PasswordEncoder.class).encode(clientSecret));
        // The Basic credential is the Base64 of "clientId:clientSecret" in UTF-8, sent with the
        // client-credentials grant.
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + "/oauth/token"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"))
            .build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the calling test before a token is read.
        assertThat(response.statusCode()).isEqualTo(200);
        String token = JSON.readTree(response.body()).path("access_token").asString();
        // Kept so cleanUp can revoke it.
        tokens.add(token);
        return token;
    }

    /**
     * Sends a request with the token; extra headers come as name, value pairs; json null sends no body.
     */
    static HttpResponse<String> send(String token, String method, String path, String contentType, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
            .header("Authorization", "Bearer " + token)
            .header("Accept", "application/json")
            .header("Content-Type", contentType)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int index = 0; index < headers.length; index += 2) {
            // setHeader replaces a header of the same name, so a pair can override the Accept or
            // Content-Type set above.
            request.setHeader(headers[index], headers[index + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The same request with Content-Type application/json and no extra headers.
     */
    static HttpResponse<String> json(String token, String method, String path, String body) throws Exception {
        return send(token, method, path, "application/json", body);
    }

    /**
     * A Cloud Integration agent of the organization reached over http at 127.0.0.1:port with basic
     * authentication (tester/secret); additionalData null keeps the plain Cloud Foundry settings.
     */
    String cpiAgent(int port, String additionalData) {
        String id = UUID.randomUUID().toString();
        // The system id is "B" plus the first eight characters of the agent id in upper case, so
        // it is distinct per agent.
        String systemId = "B" + id.substring(0, 8).toUpperCase();
        // The password "secret" is stored encrypted with the cipher, which needs the secret set by
        // ensureCipherSecret.
        RunningProgram.jdbc().update("INSERT INTO agent (id, organization_id, system_id, platform, host, port, username, passwd, virtual, has_confidential_data, "
                + "secured_test_system, additional_data, reset_http_client_forcibly, protocol) VALUES (?, ?, ?, 'CPI', '127.0.0.1', ?, 'tester', ?, FALSE, FALSE, FALSE, ?, FALSE, 'http')",
            id, ORGANIZATION_ID, systemId, port, GarravanCipher.create().encrypt("secret"),
            additionalData != null ? additionalData : "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\"}");
        agentIds.add(id);
        return id;
    }

    static String systemIdOf(String agentId) {
        // queryForObject throws when no agent row has this id.
        return RunningProgram.jdbc().queryForObject("SELECT system_id FROM agent WHERE id = ?", String.class, agentId);
    }

    void cleanUp() {
        // Agents and clients are removed by their own keys; revoking the tokens ends them in the
        // program as well.
        agentIds.forEach(id -> RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", id));
        clientIds.forEach(id -> RunningProgram.jdbc().update("DELETE FROM irt_oauth_client WHERE client_id = ?", id));
        tokens.forEach(RunningProgram.bean(AccessTokensService.class)::revokeToken);
        // Cleared so a later test that uses the same instance starts with nothing recorded.
        agentIds.clear();
        clientIds.clear();
        tokens.clear();
    }

    static String baseUrl() {
        // The program's random local port, read from the running context at each call.
        return "http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port");
    }
}
