package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.shared.auth.AccessTokensService;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import standin.StandIns;

import tools.jackson.databind.json.JsonMapper;

/**
 * The program started once for the test classes that drive its jobs over HTTP, from IrtApplication
 * as the start command runs it, against the local PostgreSQL; it stops when the test JVM ends.
 * Requests go out as the seeded administrator (README, "First logon"), or with a token of given
 * scopes for the public API.
 */
public final class RunningProgram {

    public static final String SEEDED_ORGANIZATION_ID = "00000000-0000-0000-0000-000000000001";

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static StandIns standIns;
    private static ConfigurableApplicationContext context;
    private static String baseUrl;
    private static String adminToken;

    private RunningProgram() {
    }

    public static synchronized ConfigurableApplicationContext context() {
        if (context == null) {
            StandIns started = standIns();
            context = new SpringApplication(IrtApplication.class).run("--server.port=0",
                "--irt.ai.openai.base-url=http://127.0.0.1:" + started.getOpenAi().port() + "/v1",
                "--irt.license-server.port=" + started.getLicenseServer().port(),
                "--irt.mail.smtp-port=" + started.getSmtp().port(),
                // the MCP connector is off by default (README, "First logon"); its web endpoints are jobs too
                "--irt.mcp.connector.enabled=true");
            baseUrl = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port");
        }
        return context;
    }

    /**
     * The stand-ins of stubs/, started on free ports for the test JVM before the program.
     */
    public static synchronized StandIns standIns() {
        if (standIns == null) {
            try {
                standIns = StandIns.start(true);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return standIns;
    }

    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    public static JdbcTemplate jdbc() {
        return new JdbcTemplate(bean(DataSource.class));
    }

    /**
     * A session token of the seeded administrator, from the form logon.
     */
    public static synchronized String adminToken() throws Exception {
        if (adminToken == null) {
            context();
            HttpResponse<String> logon = HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("email=" + URLEncoder.encode("admin@irt.local", StandardCharsets.UTF_8)
                    + "&password=changeit"))
                .build(), HttpResponse.BodyHandlers.ofString());
            adminToken = logon.headers().firstValue("Authorization").orElseThrow().substring("Bearer ".length());
        }
        return adminToken;
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, null);
    }

    public static HttpResponse<String> post(String path, String json) throws Exception {
        return send("POST", path, json);
    }

    public static HttpResponse<String> put(String path, String json) throws Exception {
        return send("PUT", path, json);
    }

    public static HttpResponse<String> delete(String path, String json) throws Exception {
        return send("DELETE", path, json);
    }

    /**
     * The job refused the request: no handler maps the application's exceptions under /api, so the
     * refusal answers 500 with the job's message in the error body (README, "First logon").
     */
    public static void assertRefused(HttpResponse<?> response, String message) {
        String body = response.body() instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8) : (String) response.body();
        assertThat(response.statusCode()).as(body).isEqualTo(500);
        assertThat(JSON.readTree(body).path("message").asString()).isEqualTo(message);
    }

    /**
     * Sends a JSON request as the administrator; json null sends no body.
     */
    public static HttpResponse<String> send(String method, String path, String json) throws Exception {
        return send(method, path, json, adminToken());
    }

    /**
     * A session token of the seeded administrator that carries only the given authorities, as the
     * scopes the public API checks.
     */
    public static String tokenWith(String... authorities) {
        return bean(AccessTokensService.class).storeToken(new IrtAuthenticationToken("admin@irt.local", SEEDED_ORGANIZATION_ID,
            Arrays.stream(authorities).map(SimpleGrantedAuthority::new).toList(), AccountType.IRT_USER));
    }

    /**
     * Sends a JSON request with the token; json null sends no body.
     */
    public static HttpResponse<String> send(String method, String path, String json, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .header("Authorization", "Bearer " + token)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
