package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.shared.auth.AccessTokensService;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * Starts the program from IrtApplication, as the start command runs it, against the local
 * PostgreSQL, and logs on: by form with the seeded administrator and by client credentials.
 */
class IrtApplicationStartTest {

    /**
     * The administrator and initial password of the seed changelog (README, "First logon").
     */
    private static final String ADMIN_EMAIL = "admin@irt.local";
    private static final String ADMIN_PASSWORD = "changeit";
    private static final String SEEDED_ORGANIZATION_ID = "00000000-0000-0000-0000-000000000001";

    /**
     * An endpoint under /api that only this test adds: it answers with the caller's name.
     */
    private static final String PROBE_PATH = "/api/start-test/whoami";

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static ConfigurableApplicationContext context;
    private static String baseUrl;
    private static final List<String> issuedTokens = new ArrayList<>();

    @BeforeAll
    static void start() {
        SpringApplication application = new SpringApplication(IrtApplication.class);
        application.addInitializers(applicationContext -> ((GenericApplicationContext) applicationContext).registerBean(
            "startTestApiProbe",
            RouterFunction.class,
            () -> RouterFunctions.route()
                .GET(PROBE_PATH, request -> ServerResponse.ok().body(request.principal().map(Principal::getName).orElse("")))
                .build()
        ));
        context = application.run("--server.port=0");
        baseUrl = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            AccessTokensService accessTokensService = context.getBean(AccessTokensService.class);
            issuedTokens.forEach(accessTokensService::revokeToken);
            context.close();
        }
    }

    @Test
    void startsAgainstLocalPostgresql() {
        assertThat(context.isActive()).isTrue();
    }

    @Test
    void healthAnswersWithoutLogon() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(baseUrl + "/health")).GET());

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"status\":\"UP\"");
    }

    @Test
    void apiRefusesRequestsWithoutToken() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(baseUrl + PROBE_PATH)).GET());

        assertThat(response.statusCode()).isEqualTo(401);
    }

    @Test
    void apiRefusesUnknownToken() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(baseUrl + PROBE_PATH))
            .header("Authorization", "Bearer " + UUID.randomUUID())
            .GET());

        assertThat(response.statusCode()).isEqualTo(401);
    }

    @Test
    void formLogonOfSeededAdministratorGivesTokenThatApiAccepts() throws Exception {
        HttpResponse<String> logon = send(HttpRequest.newBuilder(URI.create(baseUrl + "/login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(
                "email=" + urlEncode(ADMIN_EMAIL) + "&password=" + urlEncode(ADMIN_PASSWORD))));

        assertThat(logon.statusCode()).isEqualTo(200);
        String authorization = logon.headers().firstValue("Authorization").orElseThrow();
        assertThat(authorization).startsWith("Bearer ");
        String token = authorization.substring("Bearer ".length());
        issuedTokens.add(token);

        HttpResponse<String> api = send(HttpRequest.newBuilder(URI.create(baseUrl + PROBE_PATH))
            .header("Authorization", "Bearer " + token)
            .GET());
        assertThat(api.statusCode()).isEqualTo(200);
        assertThat(api.body()).isEqualTo(ADMIN_EMAIL);
    }

    @Test
    void formLogonWithWrongPasswordIsRefused() throws Exception {
        HttpResponse<String> logon = send(HttpRequest.newBuilder(URI.create(baseUrl + "/login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(
                "email=" + urlEncode(ADMIN_EMAIL) + "&password=wrong-password")));

        assertThat(logon.statusCode()).isEqualTo(401);
        assertThat(logon.headers().firstValue("Authorization")).isEmpty();
    }

    @Test
    void clientCredentialsGiveTokenThatApiAccepts() throws Exception {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(context.getBean(DataSource.class));
        String clientId = "start-test-" + UUID.randomUUID();
        String clientSecret = UUID.randomUUID().toString();
        jdbcTemplate.update(
            "INSERT INTO irt_oauth_client (id, client_name, client_id, organization_id, creation_date, created_by, additional_data, client_secret) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            UUID.randomUUID().toString(), "start test client", clientId, SEEDED_ORGANIZATION_ID,
            new Timestamp(System.currentTimeMillis()), ADMIN_EMAIL, "{\"scope\":\"ROLE_IRTAdmin agent:read\"}",
            context.getBean(PasswordEncoder.class).encode(clientSecret)
        );
        try {
            HttpResponse<String> tokenResponse = send(HttpRequest.newBuilder(URI.create(baseUrl + "/oauth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")));

            assertThat(tokenResponse.statusCode()).isEqualTo(200);
            assertThat(tokenResponse.body()).contains("\"token_type\":\"bearer\"");
            String token = tokenResponse.body().replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
            issuedTokens.add(token);

            // Each scope entry is granted as it is: here the user role the internal API asks for.
            HttpResponse<String> api = send(HttpRequest.newBuilder(URI.create(baseUrl + PROBE_PATH))
                .header("Authorization", "Bearer " + token)
                .GET());
            assertThat(api.statusCode()).isEqualTo(200);
            assertThat(api.body()).isEqualTo(clientId);

            HttpResponse<String> wrongSecret = send(HttpRequest.newBuilder(URI.create(baseUrl + "/oauth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (clientId + ":wrong").getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")));
            assertThat(wrongSecret.statusCode()).isEqualTo(401);
        } finally {
            jdbcTemplate.update("DELETE FROM irt_oauth_client WHERE client_id = ?", clientId);
        }
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
