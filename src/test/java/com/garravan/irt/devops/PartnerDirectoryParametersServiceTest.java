package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.PartnerDirectoryParametersService;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The Partner Directory parameters service of the running program against a Cloud Integration
 * tenant played by an HttpServer of this test: the OData requests it sends (with the CSRF token the
 * tenant asks for), what it reads back, and the changes it credits to the user.
 */
class PartnerDirectoryParametersServiceTest {

    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    private static volatile String csrfToken = "csrf-" + UUID.randomUUID();

    /**
     * The Partner Directory of the tenant: decoded entity path to the JSON of the entity.
     */
    private static final Map<String, String> entities = new ConcurrentHashMap<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<String> bodies = new CopyOnWriteArrayList<>();
    private static HttpServer tenant;
    private static Agent agent;
    private static PartnerDirectoryParametersService service;

    private static boolean cipherSecretSet;

    @BeforeAll
    static void startTenant() throws Exception {
        // the request context of an agent is built with the cipher of the stored secrets (README, "Start")
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv("IRT_CIPHER_SECRET") == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "partner-directory-test-secret");
            cipherSecretSet = true;
        }
        tenant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tenant.createContext("/", PartnerDirectoryParametersServiceTest::answer);
        tenant.start();
        agent = LandscapeJobsTest.insertAgent("PD_" + UUID.randomUUID().toString().substring(0, 8));
        agent.setPort(tenant.getAddress().getPort());
        agent.setUsername("pd-user");
        RunningProgram.bean(AgentDao.class).update(agent, false);
        service = RunningProgram.bean(PartnerDirectoryParametersService.class);
    }

    @AfterAll
    static void stopTenant() {
        tenant.stop(0);
        if (cipherSecretSet) {
            System.clearProperty(GarravanCipher.SECRET_PROPERTY);
        }
        RunningProgram.jdbc().update("DELETE FROM object_version_changed_by_garravan WHERE agent_id = ?", agent.getId());
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(agent.getId(), ORG, false);
    }

    @BeforeEach
    void clear() {
        requests.clear();
        bodies.clear();
    }

    @Test
    void stringParameterIsPostedWithTheCsrfTokenAndCreditedToTheUser() throws Exception {
        PartnerDirectoryParameter stored = service.createPartnerDirectoryParameter(
            request(TrackedObjectType.STRING_PARAMETER, "SenderA", "Url", null, "https://a.example/orders"), agent, "dev@irt.local", false);

        assertThat(requests).contains(
            "POST /api/v1/StringParameters token=" + csrfToken,
            "GET /api/v1/StringParameters(Pid='SenderA',Id='Url') token=null");
        JsonNode posted = LandscapeJobsTest.JSON.readTree(bodies.getLast());
        assertThat(posted.path("Pid").asString()).isEqualTo("SenderA");
        assertThat(posted.path("Id").asString()).isEqualTo("Url");
        assertThat(posted.path("Value").asString()).isEqualTo("https://a.example/orders");
        assertThat(stored.getValue()).isEqualTo("https://a.example/orders");
        assertThat(RunningProgram.jdbc().queryForList(
            "SELECT executed_by FROM object_version_changed_by_garravan WHERE agent_id = ? AND object_type = 'STRING_PARAMETER' AND object_name = ?",
            String.class, agent.getId(), "SenderA|Url")).containsExactly("dev@irt.local");
        assertThat(service.retrieveStringParameter("Url", "SenderA", agent)).get()
            .extracting(PartnerDirectoryParameter::getValue).isEqualTo("https://a.example/orders");

        // a token the tenant no longer accepts is fetched anew and the change repeated once
        String oldToken = csrfToken;
        csrfToken = "csrf-" + UUID.randomUUID();
        requests.clear();
        service.updatePartnerDirectoryParameter(
            request(TrackedObjectType.STRING_PARAMETER, "SenderA", "Url", null, "https://b.example/orders"), agent, "dev@irt.local", false);
        assertThat(requests).containsExactly(
            "PUT /api/v1/StringParameters(Pid='SenderA',Id='Url') token=" + oldToken,
            "HEAD /api/v1/StringParameters(Pid='SenderA',Id='Url') token=Fetch",
            "PUT /api/v1/StringParameters(Pid='SenderA',Id='Url') token=" + csrfToken,
            "GET /api/v1/StringParameters(Pid='SenderA',Id='Url') token=null");
        assertThat(LandscapeJobsTest.JSON.readTree(bodies.getLast()).path("Value").asString()).isEqualTo("https://b.example/orders");
    }

    @Test
    void binaryParameterIsSentAsBase64ExceptForContentTypesKeptAsText() throws Exception {
        byte[] xslt = "<xsl:stylesheet/>".getBytes(StandardCharsets.UTF_8);
        service.createPartnerDirectoryParameter(request(TrackedObjectType.BINARY_PARAMETER, "SenderB", "Map", "xsl", null, xslt), agent, null, false);
        JsonNode created = LandscapeJobsTest.JSON.readTree(bodies.getLast());
        assertThat(created.path("ContentType").asString()).isEqualTo("xsl");
        assertThat(created.path("Value").asString()).isEqualTo(Base64.getEncoder().encodeToString(xslt));

        String zipAsBase64 = Base64.getEncoder().encodeToString(new byte[]{80, 75, 3, 4});
        service.updatePartnerDirectoryParameter(request(TrackedObjectType.BINARY_PARAMETER, "SenderB", "Map", "zip", null,
            zipAsBase64.getBytes(StandardCharsets.UTF_8)), agent, null, false);
        assertThat(requests).contains("PUT /api/v1/BinaryParameters(Pid='SenderB',Id='Map') token=" + csrfToken);
        JsonNode updated = LandscapeJobsTest.JSON.readTree(bodies.getLast());
        assertThat(updated.path("ContentType").asString()).isEqualTo("zip");
        assertThat(updated.path("Value").asString()).isEqualTo(zipAsBase64);
        // no user given: nothing is credited
        assertThat(RunningProgram.jdbc().queryForObject(
            "SELECT count(*) FROM object_version_changed_by_garravan WHERE agent_id = ? AND object_name = 'SenderB|Map'", Integer.class, agent.getId()))
            .isZero();
    }

    @Test
    void missingParameterIsEmptyAndDeletingGoneEntriesIsSkipped() {
        assertThat(service.retrieveStringParameter("Nothing", "Nobody", agent)).isEmpty();
        assertThat(service.retrieveAlternativePartner("Agency", "Scheme", "Nobody", agent)).isEmpty();

        entities.put("/api/v1/StringParameters(Pid='SenderC',Id='Gone')", "{}");
        PartnerDirectoryParameterKey stringKey = new PartnerDirectoryParameterKey();
        stringKey.setType(TrackedObjectType.STRING_PARAMETER);
        stringKey.setPid("SenderC");
        stringKey.setId("Gone");
        PartnerDirectoryParameterKey partnerKey = new PartnerDirectoryParameterKey();
        partnerKey.setType(TrackedObjectType.ALTERNATIVE_PARTNER);
        partnerKey.setAgency("GS1");
        partnerKey.setScheme("GLN");
        partnerKey.setId("4000001000005");
        service.deletePartnerDirectoryParameters(List.of(stringKey, partnerKey), agent.getId(), ORG, false);

        // the alternative partner is addressed by the hex forms of agency, scheme and id; it is
        // not on the tenant (404) and is skipped
        assertThat(requests).filteredOn(request -> request.startsWith("DELETE")).containsExactly(
            "DELETE /api/v1/StringParameters(Pid='SenderC',Id='Gone') token=" + csrfToken,
            "DELETE /api/v1/AlternativePartners(Hexagency='475331',Hexscheme='474C4E',Hexid='34303030303031303030303035') token=" + csrfToken);
        assertThat(entities).doesNotContainKey("/api/v1/StringParameters(Pid='SenderC',Id='Gone')");
    }

    private static PartnerDirectoryParameterRequest request(TrackedObjectType type, String pid, String id, String contentType, String value) {
        return request(type, pid, id, contentType, value, null);
    }

    private static PartnerDirectoryParameterRequest request(TrackedObjectType type, String pid, String id, String contentType, String value,
                                                            byte[] valueBytes) {
        PartnerDirectoryParameterRequest request = new PartnerDirectoryParameterRequest();
        request.setPartnerDirectoryParameterMetadata(new PartnerDirectoryParameterMetadata(pid, id, contentType, type, agent.getId(), null, null, null));
        request.setValue(value);
        request.setValueBytes(valueBytes);
        return request;
    }

    /**
     * Basic authentication of the agent user is required; a change needs the CSRF token, which a
     * HEAD request with "X-CSRF-Token: Fetch" gives.
     */
    private static void answer(HttpExchange exchange) throws java.io.IOException {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path + " token=" + token);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!("Basic " + Base64.getEncoder().encodeToString("pd-user:".getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
            respond(exchange, 401, "");
            return;
        }
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().add("X-CSRF-Token", csrfToken);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        if (!method.equals("GET") && !csrfToken.equals(token)) {
            exchange.getResponseHeaders().add("X-CSRF-Token", "Required");
            respond(exchange, 403, "");
            return;
        }
        if (!method.equals("GET")) {
            bodies.add(body);
        }
        switch (method) {
            case "POST" -> {
                JsonNode entity = LandscapeJobsTest.JSON.readTree(body);
                String key = String.format("%s(Pid='%s',Id='%s')", path, entity.path("Pid").asString(), entity.path("Id").asString());
                entities.put(key, body);
                respond(exchange, 201, "{\"d\":" + body + "}");
            }
            case "PUT" -> {
                entities.put(path, body);
                respond(exchange, 204, "");
            }
            case "DELETE" -> respond(exchange, entities.remove(path) != null ? 204 : 404, "");
            default -> {
                String entity = entities.get(path);
                if (entity == null) {
                    respond(exchange, 404, "{\"error\":{\"message\":{\"value\":\"not found\"}}}");
                } else {
                    JsonNode stored = LandscapeJobsTest.JSON.readTree(entity);
                    respond(exchange, 200, "{\"d\":{\"Pid\":\"" + stored.path("Pid").asString() + "\",\"Id\":\"" + stored.path("Id").asString()
                        + "\",\"Value\":\"" + stored.path("Value").asString() + "\",\"LastModifiedTime\":\"/Date(1700000000000)/\"}}");
                }
            }
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
