package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.SynchronizationBehindLicenceCheck;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.polling.cpi.CpiIFlowAutomaticPollingService;
import com.garravan.irt.testing.testcase.creation.CommonTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.pi.AdapterEngine;
import standin.pi.PiHttpStandIn;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Test cases: manual creation from an uploaded archive, search, lookup, update, deletion, links
 * to test objects, runs, automatic reassign and extraction of related source data, the shared
 * comparison settings of test objects and the scenario preparation of PI/PO integration objects,
 * through the internal API as the administrator.
 */
class TestCaseJobsTest {

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final TestingFixtures fixtures = new TestingFixtures();

    @AfterEach
    void cleanUp() {
        fixtures.cleanUp();
    }

    @Test
    void testCaseIsFoundReadUpdatedAndDeletedThroughInternalApi() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Orders iFlow");
        String testCaseId = fixtures.testCase(objectId, "Orders baseline");

        fixtures.message(testCaseId, "INBOUND", "g1", "/http/orders", null);
        HttpResponse<String> search = RunningProgram.post("/api/test-case/search", "{\"testCaseIds\":[\"" + testCaseId + "\"]}");
        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(search.body()).contains("\"id\":\"" + testCaseId + "\"").contains("Orders baseline")
            .contains("\"receivedInboundCount\":1").contains("\"receivedOutboundCount\":0");

        HttpResponse<String> byId = RunningProgram.get("/api/test-case/" + testCaseId);
        assertThat(byId.statusCode()).isEqualTo(200);
        assertThat(byId.body()).contains("Orders baseline").contains("\"editable\":true");

        HttpResponse<String> update = RunningProgram.put("/api/test-case/update",
            "{\"id\":\"" + testCaseId + "\",\"title\":\"Orders renamed\",\"partner\":\"ACME\"}");
        assertThat(update.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForMap("SELECT title, partner FROM test_case WHERE id = ?", testCaseId))
            .containsEntry("title", "Orders renamed").containsEntry("partner", "ACME");

        HttpResponse<String> delete = RunningProgram.delete("/api/test-case/delete", "[\"" + testCaseId + "\"]");
        assertThat(delete.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_case WHERE id = ?", Integer.class, testCaseId)).isZero();
    }

    @Test
    void filterByOperationMappingWithoutParentShowsNoTestCase() throws Exception {
        fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Filtered iFlow"), "Filtered case");

        HttpResponse<String> all = RunningProgram.post("/api/test-case/filter", "{\"agentObjectIds\":[],\"countOfObjectsOnPage\":10}");
        HttpResponse<String> byMapping = RunningProgram.post("/api/test-case/filter?operationMappingId=" + UUID.randomUUID(), "{\"countOfObjectsOnPage\":10}");

        assertThat(all.body()).contains("Filtered case").doesNotContain("\"totalCountOfTestCases\":0");
        // No ICO uses the mapping, so no integration object and no test case belongs to it.
        assertThat(byMapping.body()).contains("\"totalCountOfTestCases\":0").doesNotContain("Filtered case");
    }

    @Test
    void messagePropertiesTemplateIsDownloaded() throws Exception {
        HttpResponse<String> template = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestingFixtures.baseUrl() + "/api/test-case/download-message-properties-template"))
            .header("Authorization", "Bearer " + RunningProgram.adminToken()).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(template.statusCode()).isEqualTo(200);
        assertThat(template.headers().firstValue("Content-Disposition")).hasValue("attachment; filename=\"message-properties-template.json\"");
        assertThat(template.body()).contains("\"direction\": \"INBOUND\"").contains("\"payloadIndex\"").contains("\"dynamicConfigurationIndex\"");
    }

    @Test
    void cleaningTestCaseRemovesItsRunsAndKeepsIt() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Cleaned iFlow"), "Cleaned case");
        String testRunId = fixtures.testRun(testCaseId, null);
        String resultId = fixtures.testRunResult(testCaseId, testRunId);
        jdbc().update("UPDATE test_case SET test_runs_count = 1, last_test_run_status = 'FAILED' WHERE id = ?", testCaseId);

        HttpResponse<String> clean = RunningProgram.delete("/api/test-case/clean", "[\"" + testCaseId + "\"]");

        assertThat(clean.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_run WHERE id = ?", Integer.class, testRunId)).isZero();
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_run_result WHERE id = ?", Integer.class, resultId)).isZero();
        assertThat(jdbc().queryForMap("SELECT test_runs_count, last_test_run_status FROM test_case WHERE id = ?", testCaseId))
            .containsEntry("test_runs_count", 0).containsEntry("last_test_run_status", null);
    }

    @Test
    void blankTitleIsRefusedAndLeavesTestCaseAsItWas() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Orders iFlow");
        String testCaseId = fixtures.testCase(objectId, "Orders baseline");

        HttpResponse<String> update = RunningProgram.put("/api/test-case/update", "{\"id\":\"" + testCaseId + "\",\"title\":\"  \"}");

        RunningProgram.assertRefused(update, "Test case title must not be blank");
        assertThat(jdbc().queryForObject("SELECT title FROM test_case WHERE id = ?", String.class, testCaseId)).isEqualTo("Orders baseline");
    }

    @Test
    void linkingTestObjectNeedsTestingLicence() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String testCaseId = fixtures.testCase(fixtures.integrationObject(agentId, "IFLOW", "Source iFlow"), "Linked case");
        String testObjectId = fixtures.integrationObject(agentId, "IFLOW", "Target iFlow");

        HttpResponse<String> link = RunningProgram.post("/api/test-case/" + testCaseId + "/link-integration-object/" + testObjectId, null);

        // The organization holds no licence, so the link is refused and not stored.
        RunningProgram.assertRefused(link, "Your organization has no license for TESTING or PI_TO_CPI_MIGRATION, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_case_to_test_object_link WHERE test_case_id = ?", Integer.class, testCaseId)).isZero();
    }

    @Test
    void runningTestCaseOnTestSystemNeedsTestingLicence() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String testCaseId = fixtures.testCase(fixtures.integrationObject(agentId, "IFLOW", "Run iFlow"), "Run case");

        HttpResponse<String> run = RunningProgram.post("/api/test-case/run",
            "{\"testCaseIds\":[\"" + testCaseId + "\"],\"runOnCriteriaList\":[{\"testSystemId\":\"" + fixtures.systemIdOf(agentId) + "\"}]}");

        // The organization holds no licence: the run is refused before a test run is recorded or a message sent.
        RunningProgram.assertRefused(run, "Your organization has no license for TESTING or PI_TO_CPI_MIGRATION, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_run WHERE test_case_id = ?", Integer.class, testCaseId)).isZero();
    }

    @Test
    void testRunGetsMessageRunsAndItsSendingErrorIsKept() throws Exception {
        String agentId = fixtures.tenantAgent();
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "Sent iFlow");
        String testCaseId = fixtures.testCase(objectId, "Sent case");
        String inboundId = fixtures.message(testCaseId, "INBOUND", "g1", "/http/not-deployed", null);
        List<String> testRunIds = fixtures.runTestCase(agentId, objectId, testCaseId, null);
        String messageRun = "SELECT run_status, error_message FROM message_run WHERE test_run_id = ? AND inbound_msg_id = ?";
        assertThat(jdbc().queryForMap(messageRun, testRunIds.getFirst(), inboundId)).containsEntry("run_status", null);

        // The tenant has no flow at the address, so the send fails and the message run keeps the whole error.
        Map<String, Object> sent = TestingFixtures.sendAndWait(testRunIds, inboundId);
        assertThat(sent).containsEntry("run_status", "SENT_WITH_ERROR");
        assertThat((String) sent.get("error_message")).contains("not-deployed").hasSizeGreaterThan(255);
        jdbc().update("DELETE FROM message_run WHERE test_run_id = ?", testRunIds.getFirst());
    }

    @Test
    void messageOfPiTestObjectIsSentToSoapAdapterOfPiSystem() throws Exception {
        PiHttpStandIn piSystem = RunningProgram.standIns().getPi();
        String agentId = fixtures.piAgent();
        String objectId = fixtures.integrationObject(agentId, "ICO", "Orders ICO");
        String testCaseId = fixtures.testCase(objectId, "PI case");
        String inboundId = fixtures.message(testCaseId, "INBOUND", "g1", "", "<order><id>7</id></order>");
        jdbc().update("UPDATE message SET additional_data = ? WHERE id = ?", "{\"from\":{\"partyID\":\"\",\"componentID\":\"BS_SHOP\"},"
            + "\"to\":{\"partyID\":\"\",\"componentID\":\"BS_ERP\"},\"interfaceInfo\":{\"name\":\"SI_Order_Out\",\"namespace\":\"urn:acme:orders\"}}", inboundId);
        int sentBefore = piSystem.adapterEngine().messages().size();

        Map<String, Object> sent = TestingFixtures.sendAndWait(fixtures.runTestCase(agentId, objectId, testCaseId, null), inboundId);

        // The recorded sender and interface reach the PI system, whose integrated configuration delivers the message.
        assertThat(sent).containsEntry("run_status", "SENT").containsEntry("error_message", null);
        List<AdapterEngine.AdapterMessage> messages = piSystem.adapterEngine().messages();
        assertThat(messages).hasSize(sentBefore + 1);
        HttpResponse<byte[]> check = TestingFixtures.v1Raw("/api/v1/message-sender/check-messages-raw", "text/plain",
            ("agentSystemId,messageId\n" + fixtures.systemIdOf(agentId) + "," + messages.getLast().messageId() + "\n").getBytes(StandardCharsets.UTF_8));
        assertThat(new String(check.body(), StandardCharsets.UTF_8)).contains("\"true\",\"success\"");
    }

    @Test
    void automaticReassignNeedsTestingLicence() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String testCaseId = fixtures.testCase(fixtures.integrationObject(agentId, "IFLOW", "Invoices"), "Invoices case");

        HttpResponse<String> reassign = RunningProgram.post("/api/test-case/" + testCaseId + "/reassign-automatically", "{}");

        RunningProgram.assertRefused(reassign, "Your organization has no license for TESTING or PI_TO_CPI_MIGRATION, please upload a license");
    }

    @Test
    void extractingRelatedSourceDataOfCreatedTestCaseNeedsTestingLicence() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "Extracted iFlow");
        String recordedId = fixtures.testCase(objectId, "Recorded case");
        MessageDao messageDao = RunningProgram.bean(MessageDao.class);
        String inboundId = fixtures.message(recordedId, "INBOUND", "g1", "/http/extracted", "<order/>");
        String outboundId = fixtures.message(recordedId, "OUTBOUND", "g1", "/http/extracted", "<order/>");
        // The test case is created from the messages as the creation does once its licence check has passed.
        TestCase created = RunningProgram.bean(CommonTestCaseCreationService.class).createTestCases(TestCaseCreationRequest.builder()
            .filteredGroupedMessagesForTestcaseCreation(Map.of("g1", Pair.of(List.of(messageDao.selectByIdAndOrganizationId(inboundId, TestingFixtures.ORGANIZATION_ID)),
                Map.of("1", List.of(messageDao.selectByIdAndOrganizationId(outboundId, TestingFixtures.ORGANIZATION_ID))))))
            .agentObjectId(objectId).testObjectIds(List.of()).agent(RunningProgram.bean(AgentDao.class).getByIdAndOrganizationId(agentId, TestingFixtures.ORGANIZATION_ID))
            .creatorUserName("admin@irt.local").testcaseTitle("Created case").testcaseType(TestCaseType.REGRESSION).groupId(UUID.randomUUID().toString()).build())
            .values().iterator().next();
        fixtures.created("test_case", created.getId());
        String testRunId = fixtures.testRun(created.getId(), objectId);

        HttpResponse<String> extraction = RunningProgram.post("/api/test-case/extract-related-source-data-as-test-case",
            "{\"testRunIds\":[\"" + testRunId + "\"],\"messageGroupIds\":[\"g1\"]}");

        // The test case names its agent, so the projection reaches the licence check, which refuses it.
        RunningProgram.assertRefused(extraction, "Your organization has no license for TESTING, please upload a license");
        // the created test case keeps the additional data of its creation (its agent) also without a source of data
        assertThat(jdbc().queryForObject("SELECT additional_data FROM test_case WHERE id = ?", String.class, created.getId()))
            .contains("\"agentId\":\"" + agentId + "\"");
    }

    @Test
    void rerunOfTestRunNeedsTestingLicence() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "Rerun iFlow");
        String testCaseId = fixtures.testCase(objectId, "Rerun case");
        String testRunId = fixtures.testRun(testCaseId, objectId);
        String systemId = fixtures.systemIdOf(agentId);
        jdbc().update("UPDATE test_run SET agent_system_id = ?, test_system_id = ?, agent_object_title = 'Rerun iFlow', test_object_title = 'Rerun iFlow', "
            + "additional_data = ? WHERE id = ?", systemId, systemId, "{\"agentObjectId\":\"" + objectId + "\",\"testObjectId\":\"" + objectId + "\"}", testRunId);

        HttpResponse<String> rerun = RunningProgram.post("/api/testing-template/rerun-testcase", "{\"testRunId\":\"" + testRunId + "\"}");

        // The run is prepared on its former test object up to the licence check, which refuses it.
        RunningProgram.assertRefused(rerun, "Your organization has no license for TESTING or PI_TO_CPI_MIGRATION, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_run WHERE test_case_id = ?", Integer.class, testCaseId)).isEqualTo(1);
    }

    @Test
    void manualCreationFromArchiveNeedsTestingLicence() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "B2B_SCENARIO", "Orders B2B");
        byte[] archive = TestingFixtures.zip("in_1.xml", "<order><id>1</id></order>", "out_1.xml", "<orderResponse><id>1</id></orderResponse>");
        String request = "{\"integrationObjectId\":\"" + objectId + "\",\"testCaseTitle\":\"Uploaded orders\","
            + "\"inboundPayloadFileNamePattern\":\"in_(?<correlation>\\\\d+)\\\\.xml\",\"outboundPayloadFileNamePattern\":\"out_(?<correlation>\\\\d+)\\\\.xml\"}";

        // The archive is read and its messages matched; the organization holds no licence, so no test case is created.
        HttpResponse<String> creation = uploadTestCaseArchive(archive, request);

        RunningProgram.assertRefused(creation, "Your organization has no license for TESTING, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_case WHERE agent_object_id = ?", Integer.class, objectId)).isZero();

        // Each payload is found by its own file name, so an archive of copied files named "in (1).xml" is read too.
        byte[] copies = TestingFixtures.zip("in (1).xml", "<order><id>1</id></order>", "out (1).xml", "<orderResponse><id>1</id></orderResponse>");
        String copiesRequest = "{\"integrationObjectId\":\"" + objectId + "\",\"testCaseTitle\":\"Copied orders\","
            + "\"inboundPayloadFileNamePattern\":\"in \\\\((?<correlation>\\\\d+)\\\\)\\\\.xml\",\"outboundPayloadFileNamePattern\":\"out \\\\((?<correlation>\\\\d+)\\\\)\\\\.xml\"}";
        RunningProgram.assertRefused(uploadTestCaseArchive(copies, copiesRequest), "Your organization has no license for TESTING, please upload a license");
    }

    @Test
    void groovyScriptTestDataLinkTakesTheTemporaryTokenOfTheTestCase() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Groovy iFlow"), "Groovy case");
        String token = RunningProgram.post("/api/temporary-token/object/" + testCaseId, null).body().replaceAll(".*\"data\":\"([^\"]+)\".*", "$1");

        // The link is opened as a browser does, without the session token.
        HttpResponse<byte[]> archive = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestingFixtures.baseUrl()
            + "/api/test-case/groovy-scripts-test-data/" + token)).build(), HttpResponse.BodyHandlers.ofByteArray());
        HttpResponse<String> unknown = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestingFixtures.baseUrl()
            + "/api/test-case/groovy-scripts-test-data/" + testCaseId)).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(archive.statusCode()).isEqualTo(200);
        assertThat(archive.body()).startsWith('P', 'K');
        assertThat(unknown.body()).contains("\"message\":\"Temporary token is not found or expired\"");
    }

    @Test
    void comparisonSettingsOfATestObjectAreCreatedUpdatedReportedAndDeleted() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Compared iFlow");
        HttpResponse<String> created = RunningProgram.post("/api/comparison-settings", "{\"title\":\"Orders rules\",\"agentObjectId\":\"" + objectId
            + "\",\"message\":\" ORDERS \",\"comparisonSettings\":{\"itemIgnoreExpressions\":\"/order/date\"}}");
        assertThat(created.statusCode()).as(created.body()).isEqualTo(200);
        assertThat(created.body()).contains("\"message\":\"Comparison configuration was successfully created\"");
        String id = jdbc().queryForObject("SELECT id FROM comparison_settings_data WHERE agent_object_id = ?", String.class, objectId);
        fixtures.created("comparison_settings_data", id);

        String byId = RunningProgram.get("/api/comparison-settings/" + id).body();
        assertThat(byId).contains("\"title\":\"Orders rules\"", "\"message\":\"ORDERS\"", "\"adminOrIrtConfigurator\":true");
        assertThat(RunningProgram.get("/api/comparison-settings").body()).contains("\"id\":\"" + id + "\"");
        HttpResponse<String> updated = RunningProgram.put("/api/comparison-settings", "{\"id\":\"" + id + "\",\"title\":\"Order rules\",\"agentObjectId\":\""
            + objectId + "\"}");
        assertThat(updated.statusCode()).as(updated.body()).isEqualTo(200);
        assertThat(jdbc().queryForMap("SELECT title, message FROM comparison_settings_data WHERE id = ?", id)).containsEntry("title", "Order rules")
            .containsEntry("message", null);
        // a configuration belongs to a test object
        RunningProgram.assertRefused(RunningProgram.post("/api/comparison-settings", "{\"title\":\"No object\"}"), "Test object of the comparison settings is not set");

        HttpResponse<byte[]> report = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestingFixtures.baseUrl() + "/api/comparison-settings/report"))
            .header("Authorization", "Bearer " + RunningProgram.adminToken()).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertThat(report.headers().firstValue("Content-Disposition").orElseThrow()).startsWith("attachment; filename=\"comparison-configuration-report-");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report.body()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertThat(entries).contains("Order rules_" + id + ".json");

        assertThat(RunningProgram.delete("/api/comparison-settings", "[\"" + id + "\"]").statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM comparison_settings_data WHERE id = ?", Integer.class, id)).isZero();
    }

    @Test
    void scenarioPreparationOfTwoIcosIsRefusedWithItsSynchronizationAndGoesOnToItsEndAfterTheLicenceCheck() throws Exception {
        String agentId = fixtures.piAgent();
        int port = RunningProgram.standIns().getPi().port();
        // its P4 port and the agent component retrieving way, set through the agent update as a user does
        ObjectNode agent = (ObjectNode) JSON.readTree(RunningProgram.get("/api/agent/" + agentId).body()).path("data");
        agent.put("additionalData", "{\"jmsPort\":" + port + ",\"proMessagesRetrievingWay\":\"AGENT_COMPONENT\"}");
        HttpResponse<String> updated = RunningProgram.put("/api/agent", agent.toString());
        assertThat(updated.statusCode()).as(updated.body()).isEqualTo(200);
        // the user has the orders ICO's sender channel open in a change list, which the IRT module's preparation reads
        ConnectionProperties connection = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(
            RunningProgram.bean(AgentDao.class).getByIdAndOrganizationId(agentId, TestingFixtures.ORGANIZATION_ID));
        ChangeListID changeList = RunningProgram.bean(ChangeListClient.class).create(connection, "Sender channel " + agentId);
        try {
            RunningProgram.bean(CommunicationChannelClient.class).saveOrUpdate(connection, RunningProgram.bean(CommunicationChannelClient.class).readAll(connection)
                .stream().map(object -> object.as(CommunicationChannel.class)).filter(channel -> channel.getCommunicationChannelID().getChannelID().equals("CC_SOAP_Sender"))
                .toList(), changeList, false);
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId,
                "{\"registryTypes\":[\"INTEGRATION_DIRECTORY\"],\"objectTypes\":[\"CHANNEL\",\"ICO\"]}"));
            String orders = icoId(agentId, "|BS_SHOP|SI_Order_Out|urn:acme:orders||");
            String invoices = icoId(agentId, "|*|SI_Invoice_Out|urn:acme:invoices||");
            HttpResponse<String> started = RunningProgram.post("/api/scenario-preparation", "{\"requests\":[" + moduleRequest(agentId, orders) + ","
                + moduleRequest(agentId, invoices) + "]}");
            assertThat(started.statusCode()).as(started.body()).isEqualTo(200);
            String requestId = JSON.readTree(started.body()).path("data").asString();

            // the synchronization of the agent it asked for is refused for want of a licence, which ends the preparation
            JsonNode refused = preparation(requestId, result -> result.path("finished").asBoolean());
            String synchronizationId = refused.path("relatedSynchronizationRequests").get(0).asString();
            assertThat(refused.path("errorMessage").asString()).contains("Synchronization " + synchronizationId + " failed");

            // from the step after the check: the synchronization, whose own finished event carries the preparation on to its end
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.refused(synchronizationId));
            JsonNode prepared = preparation(requestId, result -> !result.path("endTime").equals(refused.path("endTime")));
            assertThat(prepared.path("errorMessage").isNull()).as(prepared.path("errorMessage").asString()).isTrue();
            assertThat(prepared.path("stage").asString()).isEqualTo("SCENARIO_UPDATE");
            // the wildcard ICO has no sender agreement to prepare, so the orders ICO is left, its update still to make
            assertThat(prepared.path("resultItems").valueStream().map(item -> item.path("requestEntry").path("integrationObjectId").asString() + " "
                + item.path("requestEntry").path("scenarioType").asString() + " " + item.path("status").asString())).containsExactly(orders + " NORMAL_ICO INITIAL");
            assertThat(prepared.path("agentIdToChangeListInfoMap").path(agentId).path("channelIdsFromOpenChangeLists").valueStream()
                .map(channel -> channel.path("componentID").asString() + "|" + channel.path("channelID").asString())).containsExactly("BS_SHOP|CC_SOAP_Sender");
        } finally {
            RunningProgram.bean(ChangeListClient.class).revert(connection, changeList);
            jdbc().update("DELETE FROM pro_integration_object_data WHERE integration_object_id IN (SELECT id FROM integration_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM integration_object WHERE agent_id = ?", agentId);
            jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
        }
    }

    @Test
    void scenarioPreparationOfAWildcardSenderIcoPreparesEachOfItsSenderAgreements() throws Exception {
        String agentId = fixtures.piAgent();
        ConnectionProperties connection = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(
            RunningProgram.bean(AgentDao.class).getByIdAndOrganizationId(agentId, TestingFixtures.ORGANIZATION_ID));
        // two sender components send the invoices that the wildcard ICO routes, each under its own sender agreement
        List<MessageHeaderID> agreements = List.of(new MessageHeaderID("", "BS_SHOP", "SI_Invoice_Out", "urn:acme:invoices", "", ""),
            new MessageHeaderID("", "BS_OUTLET", "SI_Invoice_Out", "urn:acme:invoices", "", ""));
        ChangeListID created = RunningProgram.bean(ChangeListClient.class).create(connection, "Sender agreements " + agentId);
        RunningProgram.bean(SenderAgreementClient.class).saveOrUpdate(connection, agreements.stream()
            .map(id -> SenderAgreement.builder().senderAgreementID(id).build()).toList(), created, true);
        RunningProgram.bean(ChangeListClient.class).activate(connection, created);
        try {
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId,
                "{\"registryTypes\":[\"INTEGRATION_DIRECTORY\"],\"objectTypes\":[\"ICO\"]}"));
            HttpResponse<String> started = RunningProgram.post("/api/scenario-preparation", "{\"requests\":[{\"type\":\"AddProModuleRequest\",\"agentId\":\""
                + agentId + "\",\"integrationObjectId\":\"" + icoId(agentId, "|*|SI_Invoice_Out|urn:acme:invoices||") + "\",\"moduleType\":\"SAP_LOG_MODULE\"}]}");
            JsonNode refused = preparation(JSON.readTree(started.body()).path("data").asString(), result -> result.path("finished").asBoolean());
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.refused(refused.path("relatedSynchronizationRequests").get(0).asString()));
            JsonNode prepared = preparation(refused.path("requestId").asString(), result -> !result.path("endTime").equals(refused.path("endTime")));

            // the sender agreements are the primary objects: one result item for each of them
            assertThat(prepared.path("resultItems").valueStream().map(item -> item.path("requestEntry").path("integrationObject").path("title").asString()))
                .containsExactlyInAnyOrder("|BS_SHOP|SI_Invoice_Out|urn:acme:invoices||", "|BS_OUTLET|SI_Invoice_Out|urn:acme:invoices||");
        } finally {
            ChangeListID deleted = RunningProgram.bean(ChangeListClient.class).create(connection, "Sender agreements deleted " + agentId);
            RunningProgram.bean(SenderAgreementClient.class).delete(connection, agreements, deleted);
            RunningProgram.bean(ChangeListClient.class).activate(connection, deleted);
            jdbc().update("DELETE FROM pro_integration_object_data WHERE integration_object_id IN (SELECT id FROM integration_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM integration_object WHERE agent_id = ?", agentId);
            jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
        }
    }

    @Test
    void piTestRunFinishesWithItsPolledOutboundMessagesComparedWithTheRecordedOnes() throws Exception {
        String agentId = fixtures.piAgent();
        String objectId = fixtures.integrationObject(agentId, "ICO", "Polled ICO");
        String testCaseId = fixtures.testCase(objectId, "Polled PI case");
        piMessage(testCaseId, "g1", "BS_SHOP", "<order><id>1</id></order>");
        String expectedSameId = fixtures.message(testCaseId, "OUTBOUND", "g1", "", "<order><id>1</id></order>");
        piMessage(testCaseId, "g2", "BS_SHOP", "<order><id>2</id></order>");
        String expectedChangedId = fixtures.message(testCaseId, "OUTBOUND", "g2", "", "<order><id>3</id></order>");

        String testRunId = fixtures.runTestCase(agentId, objectId, testCaseId, null).getFirst();
        Map<String, Object> run = sendAndWaitUntilFinished(testRunId);

        // The PI system delivered both messages; the second reached its receiver with other content than recorded.
        try {
            assertThat(run).containsEntry("status", "FINISHED").containsEntry("received_messages_count", 2)
                .containsEntry("failed_messages_count", 1).containsEntry("successful_messages_count", 1);
            assertThat(jdbc().queryForList("SELECT expected_msg_id, result_status FROM test_run_result WHERE test_run_id = ? ORDER BY result_status DESC", testRunId))
                .containsExactly(Map.of("expected_msg_id", expectedSameId, "result_status", "SUCCESS"),
                    Map.of("expected_msg_id", expectedChangedId, "result_status", "ERROR"));
        } finally {
            jdbc().update("DELETE FROM test_run_result WHERE test_run_id = ?", testRunId);
            jdbc().update("DELETE FROM message_run WHERE test_run_id = ?", testRunId);
        }
    }

    @Test
    void piMessageThatThePiSystemDoesNotRouteFailsItsTestRun() throws Exception {
        String agentId = fixtures.piAgent();
        String objectId = fixtures.integrationObject(agentId, "ICO", "Unrouted ICO");
        String testCaseId = fixtures.testCase(objectId, "Unrouted PI case");
        String inboundId = piMessage(testCaseId, "g1", "BS_UNKNOWN", "<order><id>4</id></order>");
        fixtures.message(testCaseId, "OUTBOUND", "g1", "", "<order><id>4</id></order>");

        String testRunId = fixtures.runTestCase(agentId, objectId, testCaseId, null).getFirst();
        Map<String, Object> run = sendAndWaitUntilFinished(testRunId);

        // No configuration routes the sender, so the message ends in a system error and reaches no receiver.
        try {
            assertThat(run).containsEntry("status", "FINISHED").containsEntry("received_messages_count", 1).containsEntry("failed_messages_count", 1);
            assertThat(jdbc().queryForObject("SELECT error_message FROM message_run WHERE test_run_id = ? AND inbound_msg_id = ?", String.class, testRunId, inboundId))
                .endsWith("ended with status systemError");
            assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_run_result WHERE test_run_id = ?", Integer.class, testRunId)).isZero();
        } finally {
            jdbc().update("DELETE FROM message_run WHERE test_run_id = ?", testRunId);
        }
    }

    @Test
    void piMessageWhoseSendingFailedIsResentOnceThePasswordIsMended() throws Exception {
        String agentId = fixtures.piAgent();
        jdbc().update("UPDATE agent SET passwd = ? WHERE id = ?", GarravanCipher.create().encrypt("wrong"), agentId);
        String objectId = fixtures.integrationObject(agentId, "ICO", "Resent ICO");
        String testCaseId = fixtures.testCase(objectId, "Resent PI case");
        String inboundId = piMessage(testCaseId, "g1", "BS_SHOP", "<order><id>5</id></order>");
        fixtures.message(testCaseId, "OUTBOUND", "g1", "", "<order><id>5</id></order>");
        String suiteRunId = fixtures.suiteRun(fixtures.suite("Resent suite"), "UNFINISHED", 0L);
        List<String> testRunIds = fixtures.runTestCase(agentId, objectId, testCaseId, suiteRunId);
        String testRun = "SELECT status, received_messages_count, failed_messages_count FROM test_run WHERE id = ?";
        try {
            // The PI system refuses the wrong password: the sending fails and the polled run stays unfinished.
            assertThat(TestingFixtures.sendAndWait(testRunIds, inboundId)).containsEntry("run_status", "SENT_WITH_ERROR");
            RunningProgram.bean(CpiIFlowAutomaticPollingService.class).pollTestRun(testRunIds.getFirst());
            assertThat(jdbc().queryForMap(testRun, testRunIds.getFirst())).containsEntry("status", "UNFINISHED");

            jdbc().update("UPDATE agent SET passwd = ? WHERE id = ?", GarravanCipher.create().encrypt("changeit"), agentId);
            HttpResponse<String> resend = RunningProgram.post("/api/testing-template-run/resend-messages", "[\"" + suiteRunId + "\"]");

            assertThat(resend.body()).contains("Not sent messages were successfully sent");
            assertThat(TestingFixtures.waitFor("SELECT run_status FROM message_run WHERE test_run_id = ? AND inbound_msg_id = ?", "run_status", "SENT_WITH_ERROR",
                testRunIds.getFirst(), inboundId)).containsEntry("run_status", "SENT");
            assertThat(TestingFixtures.waitFor(testRun, "status", "UNFINISHED", testRunIds.getFirst()))
                .containsEntry("status", "FINISHED").containsEntry("received_messages_count", 1);
        } finally {
            TestingFixtures.deleteRunOutput(testRunIds, suiteRunId);
        }
    }

    /** Uploads a payload archive with its test case creation request, as the manual creation does. */
    private static HttpResponse<String> uploadTestCaseArchive(byte[] archive, String request) throws Exception {
        String boundary = "irt-archive-boundary";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestingFixtures.baseUrl() + "/api/test-case"))
            .header("Authorization", "Bearer " + RunningProgram.adminToken())
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(TestingFixtures.multipart(boundary,
                new Object[]{"payloads", "payloads.zip", "application/zip", archive},
                new Object[]{"request", null, "application/json", request.getBytes(StandardCharsets.UTF_8)})))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A recorded PI message of the test case in the group, sent by the sender component with the
     * interface the PI stand-in's integrated configuration routes.
     */
    private String piMessage(String testCaseId, String groupId, String senderComponent, String payload) {
        String id = fixtures.message(testCaseId, "INBOUND", groupId, "", payload);
        jdbc().update("UPDATE message SET additional_data = ? WHERE id = ?", "{\"from\":{\"partyID\":\"\",\"componentID\":\"" + senderComponent + "\"},"
            + "\"to\":{\"partyID\":\"\",\"componentID\":\"BS_ERP\"},\"interfaceInfo\":{\"name\":\"SI_Order_Out\",\"namespace\":\"urn:acme:orders\"}}", id);
        return id;
    }

    /**
     * Sends the messages of the test run through the send route, after which it is polled, and
     * waits until it is finished; returns its status and counters.
     */
    private static Map<String, Object> sendAndWaitUntilFinished(String testRunId) throws InterruptedException {
        RunningProgram.bean(ProducerTemplate.class).sendBody("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary", List.of(testRunId));
        return TestingFixtures.waitFor("SELECT status, received_messages_count, failed_messages_count, successful_messages_count FROM test_run WHERE id = ?",
            "status", "UNFINISHED", testRunId);
    }

    private static String icoId(String agentId, String title) {
        return jdbc().queryForObject("SELECT id FROM integration_object WHERE agent_id = ? AND object_type = 'ICO' AND title = ? AND NOT deleted",
            String.class, agentId, title);
    }

    private static String moduleRequest(String agentId, String integrationObjectId) {
        return "{\"type\":\"AddProModuleRequest\",\"agentId\":\"" + agentId + "\",\"integrationObjectId\":\"" + integrationObjectId + "\"}";
    }

    /**
     * The preparation's result as its endpoint reads it, once it satisfies the condition (or after
     * thirty seconds).
     */
    private static JsonNode preparation(String requestId, Predicate<JsonNode> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        JsonNode result = JSON.readTree(RunningProgram.get("/api/scenario-preparation/" + requestId).body()).path("data");
        while (!condition.test(result) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            result = JSON.readTree(RunningProgram.get("/api/scenario-preparation/" + requestId).body()).path("data");
        }
        return result;
    }
}
