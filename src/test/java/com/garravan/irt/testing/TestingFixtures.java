package com.garravan.irt.testing;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.testing.testcase.run.TestCaseRunner;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.ProducerTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Shared setup of the regression-testing job tests: rows of the seeded organization that the jobs
 * work on (agents, integration objects, test cases), removed again by {@link #cleanUp()}, and the
 * public v1 API called with a token that holds the v1 scopes (the v1 endpoints check scopes,
 * which the administrator's own session does not carry).
 */
final class TestingFixtures {

    static final String ORGANIZATION_ID = RunningProgram.SEEDED_ORGANIZATION_ID;

    private static final String V1_SCOPES = String.join(" ",
        "test-case:read", "test-case:create", "test-case:update", "test-case:delete", "test-case:clean", "test-case:run",
        "test-suite:read", "test-suite:run", "test-suite-run:read", "recording:read", "recording:manage",
        "int-object:read", "int-object.config:write", "polling:manage", "send-messages", "message:read", "test-run:read", "test-run:update-inbound-correlation");

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String v1Token;

    private final List<String[]> createdRows = new ArrayList<>();

    /**
     * A test suite (testing template) of the organization; its id ends its title.
     */
    String suite(String title) {
        String id = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO testing_template (id, organization_id, title, creation_date, created_by, scheduled, email_notification, use_default_test_systems) "
            + "VALUES (?, ?, ?, ?, 'admin@irt.local', FALSE, FALSE, FALSE)", id, ORGANIZATION_ID, title + " " + id, new Timestamp(System.currentTimeMillis()));
        createdRows.add(new String[]{"testing_template", id});
        return id;
    }

    /**
     * A run of the suite with the given result and the Excel report type, run the given time ago.
     */
    String suiteRun(String suiteId, String status, long ageMillis) {
        String id = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO testing_template_run (id, organization_id, test_template_id, result_status, run_by, run_date, test_case_count, report_type) "
            + "VALUES (?, ?, ?, ?, 'admin@irt.local', ?, 0, 'EXCEL_REPORT')", id, ORGANIZATION_ID, suiteId, status, new Timestamp(System.currentTimeMillis() - ageMillis));
        createdRows.add(new String[]{"testing_template_run", id});
        return id;
    }

    static JdbcTemplate jdbc() {
        return RunningProgram.jdbc();
    }

    /**
     * An agent (system) of the organization; host and port tell where its clients send requests.
     */
    String agent(String platform, String host, Integer port) {
        String id = UUID.randomUUID().toString();
        String systemId = "T" + id.substring(0, 8).toUpperCase();
        jdbc().update("INSERT INTO agent (id, organization_id, system_id, platform, host, port, username, passwd, virtual, has_confidential_data, "
                + "secured_test_system, additional_data, reset_http_client_forcibly, protocol) VALUES (?, ?, ?, ?, ?, ?, 'tester', NULL, FALSE, FALSE, FALSE, '{}', FALSE, 'http')",
            id, ORGANIZATION_ID, systemId, platform, host, port);
        createdRows.add(new String[]{"agent", id});
        return id;
    }

    /**
     * A CPI agent of the tenant stand-in (RunningProgram.standIns()), logging on as the tenant user;
     * its password is stored with the cipher key a deployment gives in IRT_CIPHER_SECRET.
     */
    String tenantAgent() {
        useCipherSecret();
        String id = agent("CPI", "127.0.0.1", CpiTenantContent.port());
        jdbc().update("UPDATE agent SET passwd = ?, additional_data = ? WHERE id = ?", GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD),
            "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\",\"messageProcessingHost\":\"127.0.0.1\"}", id);
        return id;
    }

    /**
     * A PRO agent of the PI stand-in (RunningProgram.standIns()), logging on as its user PIUSER.
     */
    String piAgent() {
        useCipherSecret();
        String id = agent("PRO", "127.0.0.1", RunningProgram.standIns().getPi().port());
        jdbc().update("UPDATE agent SET username = 'PIUSER', passwd = ? WHERE id = ?", GarravanCipher.create().encrypt("changeit"), id);
        return id;
    }

    private static void useCipherSecret() {
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "testing-jobs-test-secret");
        }
    }

    String systemIdOf(String agentId) {
        return jdbc().queryForObject("SELECT system_id FROM agent WHERE id = ?", String.class, agentId);
    }

    /**
     * A CPI integration object of the agent with its object data (the searches find objects with
     * object data only).
     */
    String integrationObject(String agentId, String objectType, String title) {
        String id = UUID.randomUUID().toString();
        String objectDataId = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO cpi_integration_object_data (id, integration_object_id, external_id, technical_name, displayed_name, version, additional_data) "
            + "VALUES (?, ?, ?, ?, ?, '1.0.0', '{}')", objectDataId, id, title.replace(' ', '_'), title.replace(' ', '_'), title);
        createdRows.add(new String[]{"cpi_integration_object_data", objectDataId});
        jdbc().update("INSERT INTO integration_object (id, agent_id, hcp_object_data_id, title, object_type, deleted, organization_id, agent_system_id) VALUES (?, ?, ?, ?, ?, FALSE, ?, ?)",
            id, agentId, objectDataId, title, objectType, ORGANIZATION_ID, systemIdOf(agentId));
        createdRows.add(new String[]{"integration_object", id});
        return id;
    }

    /**
     * The integration objects with their object data, as the jobs search them.
     */
    static List<IntegrationObject> withObjectData(String... integrationObjectIds) {
        return RunningProgram.bean(IntegrationObjectSearchService.class).searchByCriteria(
            IntegrationObjectSearchCriteria.builder(ORGANIZATION_ID).integrationObjectIds(List.of(integrationObjectIds)).initObjectData(true).build());
    }

    String testCase(String integrationObjectId, String title) {
        String id = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO test_case (id, agent_object_id, creation_date, created_by, title, test_case_type, has_confidential_data, organization_id, additional_data) "
                + "VALUES (?, ?, ?, 'admin@irt.local', ?, 'REGRESSION', FALSE, ?, '{}')",
            id, integrationObjectId, new Timestamp(System.currentTimeMillis()), title, ORGANIZATION_ID);
        createdRows.add(new String[]{"test_case", id});
        return id;
    }

    /**
     * A recorded message of the test case in the group, traced as sent to the address (CamelHttpUri),
     * with its XML payload when one is given.
     */
    String message(String testCaseId, String direction, String groupId, String address, String payload) {
        String id = UUID.randomUUID().toString();
        String payloadId = payload == null ? null : UUID.randomUUID().toString();
        if (payloadId != null) {
            jdbc().update("INSERT INTO blob_store_entry (id, entry_type, compressed, payload_size, creation_date, organization_id, additional_data, payload, truncated, "
                + "stringified_payload_size) VALUES (?, 'MESSAGE_PAYLOAD', FALSE, ?, ?, ?, '{\"encoding\":\"UTF-8\"}', ?, FALSE, 0)", payloadId, payload.length(),
                new Timestamp(System.currentTimeMillis()), ORGANIZATION_ID, payload.getBytes(StandardCharsets.UTF_8));
            createdRows.add(new String[]{"blob_store_entry", payloadId});
        }
        String trace = "[{\\\"name\\\":\\\"CamelHttpUri\\\",\\\"value\\\":\\\"" + address + "\\\",\\\"propertyType\\\":\\\"TRACE_MESSAGE_HEADER\\\"}]";
        jdbc().update("INSERT INTO message (id, test_case_id, group_id, order_num, direction, msg_type, creation_date, created_by, organization_id, additional_data, "
                + "payload_id, temp_message, has_confidential_data, test_with_aggregator, mpl_attachment) VALUES (?, ?, ?, '1', ?, 'XML', ?, 'admin@irt.local', ?, ?, ?, FALSE, FALSE, FALSE, FALSE)",
            id, testCaseId, groupId, direction, new Timestamp(System.currentTimeMillis()), ORGANIZATION_ID,
            "{\"sourceSystemPlatform\":\"CPI\",\"serializedTraceMessageProperties\":\"" + trace + "\"}", payloadId);
        createdRows.add(new String[]{"message", id});
        return id;
    }

    String recordingRequest(String integrationObjectId, String state) {
        String id = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO recording_request (id, agent_object_id, creation_date, created_by, msg_count, rec_state, has_confidential_data, organization_id, additional_data) "
            + "VALUES (?, ?, ?, 'admin@irt.local', 5, ?, FALSE, ?, '{}')", id, integrationObjectId, new Timestamp(System.currentTimeMillis()), state, ORGANIZATION_ID);
        createdRows.add(new String[]{"recording_request", id});
        return id;
    }

    String testRun(String testCaseId, String testObjectId) {
        String id = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO test_run (id, test_case_id, test_object_id, run_date, run_by, status, organization_id, additional_data) "
            + "VALUES (?, ?, ?, ?, 'admin@irt.local', 'FINISHED', ?, '{}')", id, testCaseId, testObjectId, new Timestamp(System.currentTimeMillis()), ORGANIZATION_ID);
        createdRows.add(new String[]{"test_run", id});
        return id;
    }

    /**
     * An outbound result of the run that did not match the expected message.
     */
    String testRunResult(String testCaseId, String testRunId) {
        String id = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO test_run_result (id, test_case_id, test_run_id, direction, organization_id, additional_data, result_status, creation_date) "
            + "VALUES (?, ?, ?, 'OUTBOUND', ?, '{}', 'ERROR', ?)", id, testCaseId, testRunId, ORGANIZATION_ID, new Timestamp(System.currentTimeMillis()));
        createdRows.add(new String[]{"test_run_result", id});
        return id;
    }

    /**
     * Runs the test case on its own test object with the context the preparation leaves once the
     * licence check has passed (its objects with their object data; the suite run it belongs to,
     * when one is given); returns the ids of the test runs it created.
     */
    List<String> runTestCase(String agentId, String objectId, String testCaseId, String suiteRunId) {
        TestCaseRunningContext context = new TestCaseRunningContext(ORGANIZATION_ID);
        context.getTestCaseMap().put(testCaseId, RunningProgram.bean(TestCaseDao.class).getById(testCaseId));
        context.getIntegrationObjectMap().put(objectId, withObjectData(objectId).getFirst());
        context.getAgentMap().put(agentId, RunningProgram.bean(AgentDao.class).getByIdAndOrganizationId(agentId, ORGANIZATION_ID));
        context.getTestCaseIdToTestIntegrationObjectIdsMap().put(testCaseId, List.of(objectId));
        context.setTestCaseIdsWhichShouldBeRun(List.of(testCaseId));
        if (suiteRunId != null) {
            context.setLinkedTestingTemplateRun(RunningProgram.bean(TestingTemplateRunDao.class).getByIdAndOrganizationId(suiteRunId, ORGANIZATION_ID, false));
        }
        List<String> testRunIds = RunningProgram.bean(TestCaseRunner.class).runTestCases(context, "admin@irt.local", null);
        testRunIds.forEach(id -> created("test_run", id));
        return testRunIds;
    }

    /**
     * Sends the messages of the test runs through the send route and waits until the message run
     * of the inbound message has a status; returns its status and error.
     */
    static Map<String, Object> sendAndWait(List<String> testRunIds, String inboundId) throws InterruptedException {
        String messageRun = "SELECT run_status, error_message FROM message_run WHERE test_run_id = ? AND inbound_msg_id = ?";
        RunningProgram.bean(ProducerTemplate.class).sendBody("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary", testRunIds);
        return waitFor(messageRun, "run_status", null, testRunIds.getFirst(), inboundId);
    }

    /**
     * Waits up to 20 seconds until the column of the row the query reads is no longer the given
     * value; returns the row.
     */
    static Map<String, Object> waitFor(String query, String column, Object value, Object... arguments) throws InterruptedException {
        Map<String, Object> row = jdbc().queryForMap(query, arguments);
        for (int attempt = 0; attempt < 100 && Objects.equals(row.get(column), value); attempt++) {
            Thread.sleep(200);
            row = jdbc().queryForMap(query, arguments);
        }
        return row;
    }

    /**
     * The rows the sending, polling and finishing of the test runs wrote: message runs, results,
     * the suite run's report.
     */
    static void deleteRunOutput(List<String> testRunIds, String suiteRunId) {
        for (String testRunId : testRunIds) {
            jdbc().update("DELETE FROM test_run_result WHERE test_run_id = ?", testRunId);
            jdbc().update("DELETE FROM message_run WHERE test_run_id = ?", testRunId);
        }
        if (suiteRunId != null) {
            jdbc().update("DELETE FROM blob_store_entry WHERE id = (SELECT excel_report_id FROM testing_template_run WHERE id = ?)", suiteRunId);
        }
    }

    /**
     * Registers a row the job itself created, to be removed with the others.
     */
    void created(String table, String id) {
        createdRows.add(new String[]{table, id});
    }

    void cleanUp() {
        for (int index = createdRows.size() - 1; index >= 0; index--) {
            String[] row = createdRows.get(index);
            jdbc().update("DELETE FROM " + row[0] + " WHERE id = ?", row[1]);
        }
        createdRows.clear();
    }

    /**
     * A request to the public v1 API with the v1 scopes; json null sends no body.
     */
    static HttpResponse<String> v1(String method, String path, String json) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + path))
            .header("Authorization", "Bearer " + v1Token())
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A file the path downloads, with the administrator's session token or, for the public v1 API,
     * the v1 scopes.
     */
    static HttpResponse<byte[]> download(String path) throws Exception {
        String token = path.startsWith("/api/v1/") ? v1Token() : RunningProgram.adminToken();
        return HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + path)).header("Authorization", "Bearer " + token).build(),
            HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * A request to the public v1 API with a body of the given content type (multipart, text).
     */
    static HttpResponse<byte[]> v1Raw(String path, String contentType, byte[] body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl() + path))
            .header("Authorization", "Bearer " + v1Token())
            .header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * A multipart/form-data body; each part is {name, file name or null, content type, content}.
     */
    static byte[] multipart(String boundary, Object[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object[] part : parts) {
            String disposition = "form-data; name=\"" + part[0] + "\"" + (part[1] == null ? "" : "; filename=\"" + part[1] + "\"");
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\nContent-Type: " + part[2] + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
            body.writeBytes((byte[]) part[3]);
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    /**
     * A zip archive of the given files, name then content.
     */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream archive = new ZipOutputStream(zip)) {
            for (int index = 0; index < namesAndContents.length; index += 2) {
                archive.putNextEntry(new ZipEntry(namesAndContents[index]));
                archive.write(namesAndContents[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip.toByteArray();
    }

    static String baseUrl() {
        return "http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port");
    }

    /**
     * A session token carrying only the v1 scopes, for the seeded administrator of the
     * organization (issued once per test JVM). An OAuth client's own token is not used: the user
     * search finds no organization for a client principal, so every v1 call would see none.
     */
    private static synchronized String v1Token() {
        if (v1Token == null) {
            List<GrantedAuthority> scopes = new ArrayList<>();
            for (String scope : V1_SCOPES.split(" ")) {
                scopes.add(new SimpleGrantedAuthority(scope));
            }
            v1Token = RunningProgram.bean(AccessTokensService.class)
                .storeToken(new IrtAuthenticationToken("admin@irt.local", ORGANIZATION_ID, scopes, AccountType.IRT_USER));
        }
        return v1Token;
    }
}
