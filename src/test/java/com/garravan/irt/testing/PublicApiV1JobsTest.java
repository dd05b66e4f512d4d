/*
 * Calls each area of the public v1 API through TestingFixtures.v1 and v1Raw, then checks the HTTP
 * answer and the database rows behind it. Fixtures create agents, integration objects, test cases,
 * suites, runs, recording requests and messages, which the tests then search, read, update, stop
 * or delete through the API. Several tests rely on the organization holding no TESTING licence and
 * expect the exact refusal text with no row written. The sender tests post CSV, as multipart or as
 * plain text, and read a CSV report back. The send test counts the adapter engine's messages
 * before and after.
 */
package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static com.garravan.irt.testing.TestingFixtures.v1;
import static com.garravan.irt.testing.TestingFixtures.v1Raw;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.pi.AdapterEngine;
import standin.pi.PiHttpStandIn;

/**
 * The public v1 API of regression testing, called with a token of the organization that holds the
 * v1 scopes: test cases, test suites and their runs, recording requests, integration objects and
 * their test configuration, polling, the PI message sender's CSV endpoints, messages, test runs and
 * test run results.
 * The PI system that the sender posts to and the message check asks is the PI stand-in.
 */
class PublicApiV1JobsTest {

    private final TestingFixtures fixtures = new TestingFixtures();

    @AfterEach
    void cleanUp() {
        fixtures.cleanUp();
    }

    @Test
    void testCaseIsFoundReadUpdatedAndDeleted() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Invoices iFlow");
        String testCaseId = fixtures.testCase(objectId, "Invoices baseline");

        HttpResponse<String> search = v1("POST", "/api/v1/test-case/search", "{\"agentObjectIds\":[\"" + objectId + "\"]}");
        assertThat(search.statusCode()).isEqualTo(200);
        // v1 searches answer a bare JSON array, unlike the internal search's data wrapper.
        assertThat(search.body()).startsWith("[").contains("\"id\":\"" + testCaseId + "\"").contains("Invoices baseline");

        HttpResponse<String> byId = v1("GET", "/api/v1/test-case/" + testCaseId, null);
        assertThat(byId.statusCode()).isEqualTo(200);
        assertThat(byId.body()).contains("\"agentObjectId\":\"" + objectId + "\"");

        // Only the message field is sent; the test reads the column back to confirm it was stored.
        HttpResponse<String> update = v1("PUT", "/api/v1/test-case/update", "{\"id\":\"" + testCaseId + "\",\"message\":\"INVOIC\"}");
        assertThat(update.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT message FROM test_case WHERE id = ?", String.class, testCaseId)).isEqualTo("INVOIC");

        // Deletion takes a JSON array of ids in the DELETE body.
        HttpResponse<String> delete = v1("DELETE", "/api/v1/test-case/delete", "[\"" + testCaseId + "\"]");
        assertThat(delete.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_case WHERE id = ?", Integer.class, testCaseId)).isZero();
    }

    @Test
    void testCaseCreationFromArchiveNeedsTestingLicence() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "B2B_SCENARIO", "Orders B2B");
        // The backslashes are doubled once for Java and once for JSON, so the server gets the
        // regex in_(?<correlation>\d+)\.xml. Its correlation group pairs in_1.xml with out_1.xml
        // by the number 1.
        String request = "{\"integrationObjectId\":\"" + objectId + "\",\"testCaseTitle\":\"Uploaded orders\","
            + "\"inboundPayloadFileNamePattern\":\"in_(?<correlation>\\\\d+)\\\\.xml\",\"outboundPayloadFileNamePattern\":\"out_(?<correlation>\\\\d+)\\\\.xml\"}";
        String boundary = "irt-archive-boundary";

        // Two parts: the zip under the name payloads, and the JSON request as a text part without
        // a file name.
        HttpResponse<byte[]> creation = v1Raw("/api/v1/test-case", "multipart/form-data; boundary=" + boundary, TestingFixtures.multipart(boundary,
            new Object[]{"payloads", "payloads.zip", "application/zip", TestingFixtures.zip("in_1.xml", "<order/>", "out_1.xml", "<orderResponse/>")},
            new Object[]{"request", null, "text/plain", request.getBytes(StandardCharsets.UTF_8)}));

        // Refused for lack of licence, and no test case exists for the object afterwards.
        RunningProgram.assertRefused(creation, "Your organization has no license for TESTING, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_case WHERE agent_object_id = ?", Integer.class, objectId)).isZero();
    }

    @Test
    void testSuitesAreFoundWithTheirTestCasesAndRunIsRefusedWithoutLicence() throws Exception {
        String suiteId = fixtures.suite("V1 suite");
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Orders iFlow"), "Suite member");
        // The link between suite and test case is inserted directly and deleted in finally.
        jdbc().update("INSERT INTO testing_template_to_test_case_link (test_template_id, test_case_id) VALUES (?, ?)", suiteId, testCaseId);
        try {
            HttpResponse<String> search = v1("POST", "/api/v1/testing-template/search", "{\"testingTemplateIds\":[\"" + suiteId + "\"]}");
            assertThat(search.statusCode()).isEqualTo(200);
            assertThat(search.body()).startsWith("[").contains("\"id\":\"" + suiteId + "\"").contains("V1 suite");

            HttpResponse<String> testCases = v1("GET", "/api/v1/testing-template/" + suiteId + "/test-cases", null);
            assertThat(testCases.statusCode()).isEqualTo(200);
            assertThat(testCases.body()).contains("\"id\":\"" + testCaseId + "\"");

            // The organization holds no licence: the run is refused before a suite run is recorded.
            HttpResponse<String> run = v1("POST", "/api/v1/testing-template/run", "{\"testingTemplateIds\":[\"" + suiteId + "\"]}");
            // Suite runs name two licences in the refusal, unlike the single one in the other
            // refusals.
            RunningProgram.assertRefused(run, "Your organization has no license for TESTING or PI_TO_CPI_MIGRATION, please upload a license");
            assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM testing_template_run WHERE test_template_id = ?", Integer.class, suiteId)).isZero();
        } finally {
            jdbc().update("DELETE FROM testing_template_to_test_case_link WHERE test_template_id = ?", suiteId);
        }
    }

    @Test
    void suiteRunsAreFoundAndLastRunIsGiven() throws Exception {
        String suiteId = fixtures.suite("V1 runs suite");
        // 3_600_000 is one hour in milliseconds, given to the older run, while the last run gets
        // 0. The search for olderRunId must not return the other run.
        String olderRunId = fixtures.suiteRun(suiteId, "FAILED", 3_600_000L);
        String lastRunId = fixtures.suiteRun(suiteId, "FINISHED", 0L);

        HttpResponse<String> search = v1("POST", "/api/v1/testing-template-run/search", "{\"testingTemplateRunIds\":[\"" + olderRunId + "\"]}");
        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(search.body()).contains("\"id\":\"" + olderRunId + "\"").contains("\"resultStatus\":\"FAILED\"").doesNotContain(lastRunId);

        // last-result is addressed by suite id, not by run id.
        HttpResponse<String> last = v1("GET", "/api/v1/testing-template-run/" + suiteId + "/last-result", null);
        assertThat(last.statusCode()).isEqualTo(200);
        assertThat(last.body()).contains("\"id\":\"" + lastRunId + "\"").contains("\"testingTemplateId\":\"" + suiteId + "\"");
    }

    @Test
    void recordingIsRefusedWithoutLicenceAndStartedRecordingIsFoundAndStopped() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Recorded iFlow");

        // The organization holds no licence: no recording request is started.
        HttpResponse<String> creation = v1("POST", "/api/v1/recording-request", "{\"integrationObjectIds\":[\"" + objectId + "\"]}");
        RunningProgram.assertRefused(creation, "Your organization has no license for TESTING, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM recording_request WHERE agent_object_id = ?", Integer.class, objectId)).isZero();

        // Created directly in state STARTED; the search is expected to report messageCount 5 for
        // it.
        String recordingId = fixtures.recordingRequest(objectId, "STARTED");
        HttpResponse<String> search = v1("POST", "/api/v1/recording-request/search", "{\"recordingRequestIds\":[\"" + recordingId + "\"]}");
        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(search.body()).contains("\"id\":\"" + recordingId + "\"").contains("\"state\":\"STARTED\"").contains("\"messageCount\":5");

        // Stopping takes an id array in the DELETE body and sets rec_state to FINISHED; an empty
        // array is refused.
        HttpResponse<String> stop = v1("DELETE", "/api/v1/recording-request/stop", "[\"" + recordingId + "\"]");
        assertThat(stop.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT rec_state FROM recording_request WHERE id = ?", String.class, recordingId)).isEqualTo("FINISHED");

        RunningProgram.assertRefused(v1("DELETE", "/api/v1/recording-request/stop", "[]"), "At least one recording request id must be given");
    }

    @Test
    void integrationObjectsAreFoundAndTestConfigurationIsStored() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "Configured iFlow");

        HttpResponse<String> search = v1("POST", "/api/v1/integration-object/search", "{\"agentId\":\"" + agentId + "\"}");
        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(search.body()).startsWith("[").contains("\"id\":\"" + objectId + "\"").contains("\"shortTitle\":\"IFLOW\"");

        // An empty object has no testConfiguration and is refused.
        RunningProgram.assertRefused(v1("PUT", "/api/v1/integration-object/" + objectId + "/test-config", "{}"), "Test configuration must be given");

        // Flags the configuration leaves out take their defaults.
        HttpResponse<String> update = v1("PUT", "/api/v1/integration-object/" + objectId + "/test-config",
            "{\"testConfiguration\":{\"itemIgnoreExpressions\":\"/a;/b;/a\",\"resultNotificationDelay\":7,\"compareXmlAttributes\":true}}");
        assertThat(update.statusCode()).isEqualTo(200);
        // The configuration row created by the update is passed to fixtures.created along with its
        // table name.
        String configId = jdbc().queryForObject("SELECT test_config_id FROM integration_object WHERE id = ?", String.class, objectId);
        assertThat(configId).isNotNull();
        fixtures.created("external_configuration_store_entry", configId);

        // Repeated ignore expressions are stored once, in their first order.
        HttpResponse<String> byId = v1("GET", "/api/v1/integration-object/" + objectId, null);
        assertThat(byId.statusCode()).isEqualTo(200);
        // resultNotificationDelay 7 comes back unchanged.
        assertThat(byId.body()).contains("\"itemIgnoreExpressions\":\"/a;/b\"").contains("\"resultNotificationDelay\":7");
    }

    @Test
    void pollingOfTestRunFinishes() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Polled iFlow"), "Polled case");
        String testRunId = fixtures.testRun(testCaseId, UUID.randomUUID().toString());

        HttpResponse<String> start = v1("POST", "/api/v1/polling/poll-messages", "{\"testRunIds\":[\"" + testRunId + "\"]}");
        assertThat(start.statusCode()).isEqualTo(200);
        assertThat(start.body()).contains("\"testRunIds\":[\"" + testRunId + "\"]");
        // Relies on the body having no line break, since . does not match one.
        String pollingRequestId = start.body().replaceAll(".*\"pollingRequestId\":\"([^\"]+)\".*", "$1");

        String result = "";
        for (int attempt = 0; attempt < 50 && !result.contains("\"status\":\"FINISHED\""); attempt++) {
            Thread.sleep(200);
            result = v1("GET", "/api/v1/polling/result/" + pollingRequestId, null).body();
        }
        assertThat(result).contains("\"status\":\"FINISHED\"").contains("\"notPolledTestRunIds\":[\"" + testRunId + "\"]");
        // Listing results without a filter includes this request.
        assertThat(v1("GET", "/api/v1/polling/result", null).body()).contains("\"pollingRequestId\":\"" + pollingRequestId + "\"");
    }

    @Test
    void messagesOfCsvAreSentToSoapAdapterOfPiSystemAndChecked() throws Exception {
        PiHttpStandIn piSystem = RunningProgram.standIns().getPi();
        String agentId = fixtures.piAgent();
        String systemId = fixtures.systemIdOf(agentId);
        // Counted before sending, so messages already held by the engine do not affect the count
        // below.
        int sentBefore = piSystem.adapterEngine().messages().size();
        // Row 1 is complete. Row 2 leaves interfaceName empty and is expected to be rejected with
        // a message naming the required fields.
        String csv = "agentSystemId,senderParty,senderComponent,receiverParty,receiverComponent,interfaceName,interfaceNamespace,payload\n"
            + systemId + ",,BS_SHOP,,BS_ERP,SI_Order_Out,urn:acme:orders,<order><id>1</id></order>\n"
            + systemId + ",,BS_SHOP,,BS_ERP,,urn:acme:orders,<order><id>2</id></order>\n";
        String boundary = "irt-sender-boundary";

        // The CSV goes as the requestPayload part; the answer is a report whose file name contains
        // send-message-results-.
        HttpResponse<byte[]> report = v1Raw("/api/v1/message-sender/send-messages", "multipart/form-data; boundary=" + boundary,
            TestingFixtures.multipart(boundary, new Object[]{"requestPayload", "messages.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8)}));

        assertThat(report.statusCode()).isEqualTo(200);
        assertThat(report.headers().firstValue("Content-Disposition").orElse("")).contains("send-message-results-");
        String reportText = new String(report.body(), StandardCharsets.UTF_8);
        // Report rows are quoted and numbered from 1 in CSV order. Row 1 repeats its input
        // columns, followed by true and status 200.
        assertThat(reportText).contains("\"1\",\"" + systemId + "\",\"\",\"BS_SHOP\",\"\",\"BS_ERP\",\"SI_Order_Out\",\"urn:acme:orders\",\"true\",\"200\"")
            .contains("\"2\",\"" + systemId + "\"").contains("senderComponent, interfaceName and interfaceNamespace are required");
        // Only the complete row reached the PI system; its integrated configuration routes it, so the monitor finds it delivered.
        List<AdapterEngine.AdapterMessage> sent = piSystem.adapterEngine().messages();
        // Exactly one more message arrived, so the incomplete row was never sent.
        assertThat(sent).hasSize(sentBefore + 1);
        // The last message in the list is taken as the one just sent.
        String messageId = sent.get(sent.size() - 1).messageId();

        // Checks the sent id and a random one; this endpoint takes the CSV as text/plain rather
        // than as multipart.
        HttpResponse<byte[]> check = v1Raw("/api/v1/message-sender/check-messages-raw", "text/plain",
            ("agentSystemId,messageId\n" + systemId + "," + messageId + "\n" + systemId + "," + UUID.randomUUID() + "\n").getBytes(StandardCharsets.UTF_8));

        // The known id is reported true with success and EO; the random id is reported false.
        assertThat(new String(check.body(), StandardCharsets.UTF_8)).contains("\"1\",\"" + systemId + "\",\"" + messageId + "\",\"true\",\"success\",\"EO\"")
            .contains("\"2\",\"" + systemId + "\"").contains("\"false\"");
    }

    @Test
    void checkOfMessagesReportsRowsThatCannotBeChecked() throws Exception {
        // The agent is created with platform CPI, so a row that has a message id is still refused
        // because the agent is not a PRO system.
        String cpiSystemId = fixtures.systemIdOf(fixtures.agent("CPI", "127.0.0.1", 1));
        // Row 1 leaves messageId empty; row 2 gives one.
        String csv = "agentSystemId,messageId\n" + cpiSystemId + ",\n" + cpiSystemId + ",4f1c2b3a-0000-0000-0000-000000000001\n";

        HttpResponse<byte[]> report = v1Raw("/api/v1/message-sender/check-messages-raw", "text/plain", csv.getBytes(StandardCharsets.UTF_8));

        assertThat(report.statusCode()).isEqualTo(200);
        assertThat(new String(report.body(), StandardCharsets.UTF_8)).contains("\"1\",\"" + cpiSystemId + "\",\"\",\"false\"")
            .contains("messageId is required").contains("Agent " + cpiSystemId + " is not a PRO system");
    }

    @Test
    void messagesOfTestCaseAreFound() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Messages iFlow"), "Messages case");
        String inboundId = fixtures.message(testCaseId, "INBOUND", "g1", "/http/orders", "<order/>");
        fixtures.message(testCaseId, "OUTBOUND", "g1", "/http/orders", "<orderResponse/>");

        // Filtered by test case and by direction INBOUND, so the outbound message of the same
        // group must not appear.
        HttpResponse<String> search = v1("POST", "/api/v1/message/search", "{\"testCaseIds\":[\"" + testCaseId + "\"],\"direction\":\"INBOUND\"}");

        assertThat(search.statusCode()).as(search.body()).isEqualTo(200);
        assertThat(search.body()).startsWith("[{").contains("\"id\":\"" + inboundId + "\"").contains("\"direction\":\"INBOUND\"")
            .contains("\"sourceSystemPlatform\":\"CPI\"").doesNotContain("OUTBOUND");
    }

    @Test
    void testRunsAreFoundWithTheirStatus() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Run iFlow"), "Run case");
        String testRunId = fixtures.testRun(testCaseId, null);

        HttpResponse<String> search = v1("POST", "/api/v1/test-run/search", "{\"testCaseIds\":[\"" + testCaseId + "\"]}");
        assertThat(search.statusCode()).as(search.body()).isEqualTo(200);
        assertThat(search.body()).startsWith("[{").contains("\"id\":\"" + testRunId + "\"").contains("\"testCaseId\":\"" + testCaseId + "\"")
            .contains("\"status\":\"FINISHED\"");

        // The status endpoint answers a bare JSON string, quotes included.
        assertThat(v1("GET", "/api/v1/test-run/" + testRunId + "/status", null).body()).isEqualTo("\"FINISHED\"");
        String unknownId = UUID.randomUUID().toString();
        // An unknown run id is refused with that id in the message.
        RunningProgram.assertRefused(v1("GET", "/api/v1/test-run/" + unknownId + "/status", null), "Can't find test run with id " + unknownId);
    }

    @Test
    void testRunResultsAreFoundByTestRun() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Result iFlow"), "Result case");
        String testRunId = fixtures.testRun(testCaseId, null);
        String resultId = fixtures.testRunResult(testCaseId, testRunId);

        HttpResponse<String> search = v1("POST", "/api/v1/test-run-result/search", "{\"testRunIds\":[\"" + testRunId + "\"]}");

        assertThat(search.statusCode()).isEqualTo(200);
        // Same search as the internal API, but the v1 body is a bare array.
        assertThat(search.body()).startsWith("[").contains("\"id\":\"" + resultId + "\"").contains("\"resultStatus\":\"ERROR\"");
    }

    @Test
    void inboundCorrelationsOfTestRunAreStored() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Correlated iFlow"), "Correlated case");
        String testRunId = fixtures.testRun(testCaseId, null);
        String inboundMessageId = UUID.randomUUID().toString();
        // Left without its closing brace so each request appends its own ending: once with
        // startPollingAfterCorrelation true, once without.
        String correlation = "{\"testRunId\":\"" + testRunId + "\",\"inboundCorrelations\":[{\"inboundMessageId\":\"" + inboundMessageId
            + "\",\"correlationId\":\"corr-7\",\"externalMessageId\":\"ext-7\"}]";

        // Polling after correlation reads the CPI message logs; this run has no CPI test system.
        RunningProgram.assertRefused(v1("PUT", "/api/v1/test-run-result/inbound-correlation", correlation + ",\"startPollingAfterCorrelation\":true}"), "Polling after correlation is supported only for test runs on Cloud Integration test systems");

        // Without polling, the correlation is only stored and pollingRequestId comes back null.
        HttpResponse<String> update = v1("PUT", "/api/v1/test-run-result/inbound-correlation", correlation + "}");
        try {
            assertThat(update.statusCode()).isEqualTo(200);
            assertThat(update.body()).isEqualTo("{\"pollingRequestId\":null}");
            // The message run is SENT, keeps the external id, and holds the correlation id in
            // additional_data.
            assertThat(jdbc().queryForMap("SELECT run_status, external_message_id, additional_data FROM message_run WHERE test_run_id = ? AND inbound_msg_id = ?",
                testRunId, inboundMessageId))
                .containsEntry("run_status", "SENT").containsEntry("external_message_id", "ext-7")
                .hasEntrySatisfying("additional_data", data -> assertThat((String) data).contains("corr-7"));
        } finally {
            // The message run is deleted even when an assertion fails.
            jdbc().update("DELETE FROM message_run WHERE test_run_id = ?", testRunId);
        }
    }
}
