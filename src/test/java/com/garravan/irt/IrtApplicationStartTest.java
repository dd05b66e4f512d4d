/*
 * Boots the whole application once for the class on a free port, adding a probe route under /api
 * that answers with the caller's name, then sends real HTTP requests: a health check without
 * logon, a form logon whose bearer token the probe accepts, and a logon refused for a wrong
 * password. Tokens issued during the tests are collected and revoked through AccessTokensService
 * before the context closes. The database the application is configured for must be reachable and
 * hold the seeded administrator.
 */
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
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * Starts the program from IrtApplication, as the start command runs it, against the local
 * PostgreSQL, and logs on by form with the seeded administrator.
 */
class IrtApplicationStartTest {

    /**
     * The administrator and initial password of the seed changelog (README, "First logon").
     */
    private static final String ADMIN_EMAIL = "admin@irt.local";
    private static final String ADMIN_PASSWORD = "changeit";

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
        // An initializer runs before the context refreshes, so the probe route is registered
        // alongside the application's own beans and its requests pass through whatever security
        // the application applies to /api. It answers with the principal's name, or an empty
        // string when there is none; the cast holds because Spring Boot's servlet web contexts
        // extend GenericApplicationContext.
        application.addInitializers(applicationContext -> ((GenericApplicationContext) applicationContext).registerBean(
            "startTestApiProbe",
            RouterFunction.class,
            () -> RouterFunctions.route()
                .GET(PROBE_PATH, request -> ServerResponse.ok().body(request.principal().map(Principal::getName).orElse("")))
                .build()
        ));
        // Port 0 makes the server take any free port; Spring Boot publishes the chosen one as
        // local.server.port once the web server has started.
        context = application.run("--server.port=0");
        baseUrl = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stop() {
        // The context is null when start failed, and then there is nothing to revoke or close.
        if (context != null) {
            AccessTokensService accessTokensService = context.getBean(AccessTokensService.class);
            // Tokens are revoked while the context is still open and its AccessTokensService bean
            // still usable.
            issuedTokens.forEach(accessTokensService::revokeToken);
            context.close();
        }
    }

    @Test
    void healthAnswersWithoutLogon() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(baseUrl + "/health")).GET());

        assertThat(response.statusCode()).isEqualTo(200);
        // The body is matched as the substring "status":"UP" with no spaces, so this expects
        // compact JSON output.
        assertThat(response.body()).contains("\"status\":\"UP\"");
    }

    @Test
    void formLogonOfSeededAdministratorGivesTokenThatApiAccepts() throws Exception {
        // Sends the fields email and password form-encoded; urlEncode turns the @ of the email
        // into %40.
        HttpResponse<String> logon = send(HttpRequest.newBuilder(URI.create(baseUrl + "/login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(
                "email=" + urlEncode(ADMIN_EMAIL) + "&password=" + urlEncode(ADMIN_PASSWORD))));

        assertThat(logon.statusCode()).isEqualTo(200);
        // The token comes back in the Authorization response header as "Bearer <token>", not in
        // the body.
        String authorization = logon.headers().firstValue("Authorization").orElseThrow();
        assertThat(authorization).startsWith("Bearer ");
        String token = authorization.substring("Bearer ".length());
        // Recorded right away so it is revoked in stop even if a later assertion fails.
        issuedTokens.add(token);

        HttpResponse<String> api = send(HttpRequest.newBuilder(URI.create(baseUrl + PROBE_PATH))
            .header("Authorization", "Bearer " + token)
            .GET());
        assertThat(api.statusCode()).isEqualTo(200);
        // The probe echoes the principal's name, which for this user must be the email it logged
        // on with.
        assertThat(api.body()).isEqualTo(ADMIN_EMAIL);
    }

    @Test
    void formLogonWithWrongPasswordIsRefused() throws Exception {
        HttpResponse<String> logon = send(HttpRequest.newBuilder(URI.create(baseUrl + "/login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(
                "email=" + urlEncode(ADMIN_EMAIL) + "&password=wrong-password")));

        // A wrong password gives 401, and the next line checks that no Authorization header, and
        // thus no token, is sent back.
        assertThat(logon.statusCode()).isEqualTo(401);
        assertThat(logon.headers().firstValue("Authorization")).isEmpty();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
