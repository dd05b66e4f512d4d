package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Test suites (testing templates): creation, update, lookup, search, test cases, run and deletion,
 * their runs (testing template runs: finishing with their report, resending, the refused export to PIT) and the
 * mapping configuration built for test cases, through the internal API as the administrator.
 */
class TestSuiteJobsTest {

    private final TestingFixtures fixtures = new TestingFixtures();

    @AfterEach
    void cleanUp() {
        fixtures.cleanUp();
    }

    @Test
    void testSuiteIsCreatedUpdatedFoundAndDeleted() throws Exception {
        String title = "Suite " + UUID.randomUUID();
        HttpResponse<String> creation = RunningProgram.post("/api/testing-template", "{\"title\":\"  " + title + " \"}");
        assertThat(creation.statusCode()).isEqualTo(200);
        String suiteId = creation.body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        fixtures.created("testing_template", suiteId);
        assertThat(jdbc().queryForObject("SELECT title FROM testing_template WHERE id = ?", String.class, suiteId)).isEqualTo(title);

        HttpResponse<String> update = RunningProgram.put("/api/testing-template",
            "{\"testingTemplateId\":\"" + suiteId + "\",\"title\":\"" + title + " nightly\",\"scheduled\":true}");
        assertThat(update.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForMap("SELECT title, scheduled FROM testing_template WHERE id = ?", suiteId))
            .containsEntry("title", title + " nightly").containsEntry("scheduled", true);

        HttpResponse<String> byId = RunningProgram.post("/api/testing-template/" + suiteId, "{}");
        assertThat(byId.statusCode()).isEqualTo(200);
        assertThat(byId.body()).contains(title + " nightly");

        HttpResponse<String> search = RunningProgram.post("/api/testing-template/search", "{\"testingTemplateIds\":[\"" + suiteId + "\"]}");
        assertThat(search.body()).contains("\"id\":\"" + suiteId + "\"");

        HttpResponse<String> delete = RunningProgram.delete("/api/testing-template/delete", "[\"" + suiteId + "\"]");
        assertThat(delete.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM testing_template WHERE id = ?", Integer.class, suiteId)).isZero();
    }

    @Test
    void secondSuiteWithSameTitleIsRefused() throws Exception {
        String title = "Suite " + UUID.randomUUID();
        String suiteId = RunningProgram.post("/api/testing-template", "{\"title\":\"" + title + "\"}").body()
            .replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        fixtures.created("testing_template", suiteId);

        HttpResponse<String> second = RunningProgram.post("/api/testing-template", "{\"title\":\"" + title + "\"}");

        RunningProgram.assertRefused(second, "Couldn't create test suite. Test suite with title '" + title + "' already exists.");
        // The title is stored trimmed, so the same title in spaces is refused too.
        HttpResponse<String> spaced = RunningProgram.post("/api/testing-template", "{\"title\":\" " + title + " \"}");
        RunningProgram.assertRefused(spaced, "Couldn't create test suite. Test suite with title ' " + title + " ' already exists.");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM testing_template WHERE title = ?", Integer.class, title)).isEqualTo(1);
    }

    @Test
    void testCasesOfSuiteAreListed() throws Exception {
        String suiteId = fixtures.suite("Member suite");
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Orders iFlow"), "Suite member");
        jdbc().update("INSERT INTO testing_template_to_test_case_link (test_template_id, test_case_id) VALUES (?, ?)", suiteId, testCaseId);
        try {
            HttpResponse<String> testCases = RunningProgram.get("/api/testing-template/" + suiteId + "/test-cases");

            assertThat(testCases.statusCode()).isEqualTo(200);
            assertThat(testCases.body()).contains("\"id\":\"" + testCaseId + "\"").contains("Suite member");
        } finally {
            jdbc().update("DELETE FROM testing_template_to_test_case_link WHERE test_template_id = ?", suiteId);
        }
    }

    @Test
    void runningSuiteNeedsTestingLicence() throws Exception {
        String suiteId = fixtures.suite("Run suite");

        HttpResponse<String> run = RunningProgram.post("/api/testing-template/run", "{\"testingTemplateIds\":[\"" + suiteId + "\"]}");

        // The organization holds no licence: the run is refused before a suite run is recorded.
        RunningProgram.assertRefused(run, "Your organization has no license for TESTING or PI_TO_CPI_MIGRATION, please upload a license");
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM testing_template_run WHERE test_template_id = ?", Integer.class, suiteId)).isZero();
    }

    @Test
    void suiteRunsAreFoundAndLastRunIsGiven() throws Exception {
        String suiteId = fixtures.suite("Runs suite");
        String olderRunId = fixtures.suiteRun(suiteId, "FAILED", 3_600_000L);
        String lastRunId = fixtures.suiteRun(suiteId, "FINISHED", 0L);

        HttpResponse<String> search = RunningProgram.post("/api/testing-template-run/search", "{\"testingTemplateIds\":[\"" + suiteId + "\"]}");
        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(search.body()).contains(olderRunId).contains(lastRunId).contains("\"exportToPitIsAvailable\":\"false\"");

        HttpResponse<String> last = RunningProgram.get("/api/testing-template-run/" + suiteId + "/last-result");
        assertThat(last.statusCode()).isEqualTo(200);
        assertThat(last.body()).contains("\"id\":\"" + lastRunId + "\"").doesNotContain(olderRunId);
    }

    @Test
    void cleaningSuiteRemovesItsRunsAndKeepsIt() throws Exception {
        String suiteId = fixtures.suite("Cleaned suite");
        String runId = fixtures.suiteRun(suiteId, "FINISHED", 0L);

        HttpResponse<String> clean = RunningProgram.delete("/api/testing-template/clean", "[\"" + suiteId + "\"]");

        assertThat(clean.statusCode()).isEqualTo(200);
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM testing_template_run WHERE id = ?", Integer.class, runId)).isZero();
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM testing_template WHERE id = ?", Integer.class, suiteId)).isEqualTo(1);
    }

    @Test
    void mappingConfigurationIsBuiltForTestCases() throws Exception {
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Mapped iFlow");
        String testCaseId = fixtures.testCase(objectId, "Mapped case");

        HttpResponse<String> mapping = RunningProgram.post("/api/mapping-configuration/build-for-test-cases", "[\"" + testCaseId + "\"]");

        // The test case's object is offered for mapping; the objects it may run on are those of
        // licensed systems, and without a licence there are none.
        assertThat(mapping.statusCode()).isEqualTo(200);
        assertThat(mapping.body()).contains("\"id\":\"" + objectId + "\"").contains("\"title\":\"Mapped iFlow\"")
            .contains("\"testIntegrationObjects\":[]");
    }

    @Test
    void suiteRunFinishesWithTheResultsOfItsTestRunsAndItsReportIsDownloaded() throws Exception {
        CpiTenantContent.deployIFlow("TestingPackage", "SuiteOrders", "/suite/orders");
        String agentId = fixtures.tenantAgent();
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "SuiteOrders");
        String testCaseId = fixtures.testCase(objectId, "Suite orders");
        String firstId = fixtures.message(testCaseId, "INBOUND", "g1", "/http/suite/orders", "<order><id>1</id></order>");
        fixtures.message(testCaseId, "OUTBOUND", "g1", "/http/suite/orders", "<order><id>1</id></order>");
        fixtures.message(testCaseId, "INBOUND", "g2", "/http/suite/orders", "<order><id>2</id></order>");
        fixtures.message(testCaseId, "OUTBOUND", "g2", "/http/suite/orders", "<order><id>2</id></order>");
        // The suite run as the runner inserts it once its licence check has passed.
        String suiteRunId = fixtures.suiteRun(fixtures.suite("Orders suite"), "UNFINISHED", 0L);
        List<String> testRunIds = fixtures.runTestCase(agentId, objectId, testCaseId, suiteRunId);
        try {
            assertThat(TestingFixtures.sendAndWait(testRunIds, firstId)).containsEntry("run_status", "SENT");
            Map<String, Object> suiteRun = TestingFixtures.waitFor("SELECT result_status FROM testing_template_run WHERE id = ?", "result_status", "UNFINISHED", suiteRunId);

            assertThat(suiteRun).containsEntry("result_status", "FINISHED");
            assertThat(jdbc().queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, testRunIds.getFirst()))
                .containsExactly("SUCCESS", "SUCCESS");
            HttpResponse<byte[]> report = TestingFixtures.download("/api/testing-template-run/report/" + suiteRunId + "/download");
            assertThat(report.statusCode()).isEqualTo(200);
            assertThat(report.headers().firstValue("Content-Disposition").orElse("")).contains("Orders suite").endsWith(".xlsx\"");
            assertThat(report.body()).startsWith('P', 'K');
            assertThat(TestingFixtures.download("/api/v1/testing-template-run/report/" + suiteRunId + "/download").body()).isEqualTo(report.body());
        } finally {
            TestingFixtures.deleteRunOutput(testRunIds, suiteRunId);
        }
    }

    @Test
    void failedSendingIsResentOnceTheIFlowIsDeployed() throws Exception {
        String agentId = fixtures.tenantAgent();
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "ResentOrders");
        String testCaseId = fixtures.testCase(objectId, "Resent orders");
        String inboundId = fixtures.message(testCaseId, "INBOUND", "g1", "/http/resent/orders", "<order><id>5</id></order>");
        fixtures.message(testCaseId, "OUTBOUND", "g1", "/http/resent/orders", "<order><id>5</id></order>");
        String suiteRunId = fixtures.suiteRun(fixtures.suite("Resent suite"), "UNFINISHED", 0L);
        List<String> testRunIds = fixtures.runTestCase(agentId, objectId, testCaseId, suiteRunId);
        String testRun = "SELECT status, total_tested_messages_count, failed_messages_count FROM test_run WHERE id = ?";
        String messageRun = "SELECT run_status FROM message_run WHERE test_run_id = ? AND inbound_msg_id = ?";
        try {
            // The iFlow is not deployed yet: the failed sending is counted and its run stays open.
            assertThat(TestingFixtures.sendAndWait(testRunIds, inboundId)).containsEntry("run_status", "SENT_WITH_ERROR");
            assertThat(TestingFixtures.waitFor(testRun, "failed_messages_count", 0, testRunIds.getFirst()))
                .containsEntry("status", "UNFINISHED").containsEntry("total_tested_messages_count", 1).containsEntry("failed_messages_count", 1);
            CpiTenantContent.deployIFlow("TestingPackage", "ResentOrders", "/resent/orders");

            HttpResponse<String> resend = RunningProgram.post("/api/testing-template-run/resend-messages", "[\"" + suiteRunId + "\"]");

            assertThat(resend.body()).contains("Not sent messages were successfully sent");
            assertThat(TestingFixtures.waitFor(messageRun, "run_status", "SENT_WITH_ERROR", testRunIds.getFirst(), inboundId)).containsEntry("run_status", "SENT");
            assertThat(TestingFixtures.waitFor(testRun, "status", "UNFINISHED", testRunIds.getFirst()))
                .containsEntry("status", "FINISHED").containsEntry("failed_messages_count", 0);
            assertThat(TestingFixtures.waitFor("SELECT result_status FROM testing_template_run WHERE id = ?", "result_status", "UNFINISHED", suiteRunId))
                .containsEntry("result_status", "FINISHED");
        } finally {
            TestingFixtures.deleteRunOutput(testRunIds, suiteRunId);
        }
    }

    @Test
    void exportToPitNeedsTestingLicence() throws Exception {
        String suiteRunId = fixtures.suiteRun(fixtures.suite("PIT suite"), "FINISHED", 0L);

        HttpResponse<String> export = RunningProgram.post("/api/testing-template-run/" + suiteRunId + "/export-to-pit", "{}");

        RunningProgram.assertRefused(export, "Your organization has no license for TESTING, please upload a license");
    }
}
