/*
 * Drives the polling and test-run-result endpoints of the running program, mostly through the
 * internal API as administrator. One test goes through the v1 inbound correlation instead. Tests
 * build agents, integration objects, test cases and runs with TestingFixtures, call an endpoint,
 * and poll every 200 ms for up to 50 attempts where work is asynchronous. They then check the rows
 * in test_run, test_run_result and message_run. The cleaner test inserts organization properties
 * that enable the results cleaner on an every-second cron, runs the due jobs once and deletes the
 * properties again.
 */
package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.service.jobs.OrganizationScheduledJobsService;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Polling of test runs started by a user and the search of test run results, through the
 * internal API as the administrator.
 */
class PollingAndTestRunResultJobsTest {

    private final TestingFixtures fixtures = new TestingFixtures();

    @AfterEach
    void cleanUp() {
        fixtures.cleanUp();
    }

    @Test
    void pollingOfTestRunFinishesAndIsListed() throws Exception {
        // Agent, integration object and test case are built inline; only the test case id is kept.
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Polled iFlow"), "Polled case");
        // The run's test object does not exist, so the run is reported as not polled.
        String testRunId = fixtures.testRun(testCaseId, UUID.randomUUID().toString());

        HttpResponse<String> start = RunningProgram.post("/api/polling/poll-messages", "{\"testRunIds\":[\"" + testRunId + "\"]}");
        assertThat(start.statusCode()).isEqualTo(200);
        assertThat(start.body()).contains("Polling was successfully started").contains(testRunId);
        // Takes the first "id" value in the body as the polling request id. (?s) lets .*? span
        // line breaks, and the lazy match picks the earliest id. With no match, replaceFirst
        // returns the body unchanged.
        String pollingRequestId = start.body().replaceFirst("(?s)^.*?\"id\":\"([^\"]+)\".*$", "$1");

        // Empty, so the loop condition holds at first and at least one poll runs.
        String result = "";
        // Up to 50 attempts 200 ms apart, about 10 seconds; on timeout the assertion below shows
        // the last body.
        for (int attempt = 0; attempt < 50 && !result.contains("\"status\":\"FINISHED\""); attempt++) {
            Thread.sleep(200);
            result = RunningProgram.get("/api/polling/result/" + pollingRequestId).body();
        }
        assertThat(result).contains("\"status\":\"FINISHED\"").contains("\"notPolledTestRunIds\":[\"" + testRunId + "\"]");

        // A FINISHED search includes the request and a RUNNING search must not, which shows that
        // the status filter is applied.
        HttpResponse<String> finished = RunningProgram.post("/api/polling/result", "{\"statuses\":[\"FINISHED\"]}");
        assertThat(finished.statusCode()).isEqualTo(200);
        assertThat(finished.body()).contains("\"pollingRequestId\":\"" + pollingRequestId + "\"");
        assertThat(RunningProgram.post("/api/polling/result", "{\"statuses\":[\"RUNNING\"]}").body()).doesNotContain(pollingRequestId);

        // A finished request is not cancelled any more.
        HttpResponse<String> cancel = RunningProgram.post("/api/polling/cancel-polling-request", "{\"pollingRequestId\":\"" + pollingRequestId + "\"}");
        assertThat(cancel.statusCode()).isEqualTo(200);
        // Cancelling a finished request answers 200 with an explanatory message rather than an
        // error status.
        assertThat(cancel.body()).contains("Polling request " + pollingRequestId + " is already FINISHED");
    }

    @Test
    void pollingAfterInboundCorrelationStoresResultsComparedWithRecordedOutput() throws Exception {
        // The calls below add /http in front of the path given here.
        CpiTenantContent.deployIFlow("TestingPackage", "PolledOrders", "/polled/orders");
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.tenantAgent(), "IFLOW", "PolledOrders"), "Polled orders");
        // Inbound messages carry no payload; only the outbound ones hold the recorded output.
        String sameId = fixtures.message(testCaseId, "INBOUND", "g1", "/http/polled/orders", null);
        String expectedSameId = fixtures.message(testCaseId, "OUTBOUND", "g1", "/http/polled/orders", "<order><id>1</id></order>");
        String changedId = fixtures.message(testCaseId, "INBOUND", "g2", "/http/polled/orders", null);
        fixtures.message(testCaseId, "OUTBOUND", "g2", "/http/polled/orders", "<order><id>2</id></order>");
        // The run gets the test case's own agent_object_id, read back from the database, unlike
        // the random id in the first test.
        String testRunId = fixtures.testRun(testCaseId, jdbc().queryForObject("SELECT agent_object_id FROM test_case WHERE id = ?", String.class, testCaseId));
        // Two successful messages are set up front; the assertions expect polling to leave one
        // successful and one failed.
        jdbc().update("UPDATE test_run SET additional_data = '{\"testSystemPlatform\":\"CPI\"}', successful_messages_count = 2 WHERE id = ?", testRunId);
        // The test system processed both messages; the second answers other content than recorded.
        CpiTenantContent.call("POST", "/http/polled/orders", "<order><id>1</id></order>", "SAP_MplCorrelationId", testRunId + "-1", "Content-Type", "application/xml");
        // Correlation ids are the run id plus -1 and -2. The second call sends id 9 where g2
        // recorded id 2, so only g1 matches.
        CpiTenantContent.call("POST", "/http/polled/orders", "<order><id>9</id></order>", "SAP_MplCorrelationId", testRunId + "-2", "Content-Type", "application/xml");

        // Maps each inbound message to its correlation id and asks for polling to start straight
        // away; the response carries the polling request id.
        HttpResponse<String> correlation = TestingFixtures.v1("PUT", "/api/v1/test-run-result/inbound-correlation", "{\"testRunId\":\"" + testRunId
            + "\",\"startPollingAfterCorrelation\":true,\"inboundCorrelations\":[{\"inboundMessageId\":\"" + sameId + "\",\"correlationId\":\"" + testRunId
            + "-1\"},{\"inboundMessageId\":\"" + changedId + "\",\"correlationId\":\"" + testRunId + "-2\"}]}");
        // Without (?s), . does not match a line break, so this extraction works only while the
        // body is on one line.
        String pollingRequestId = correlation.body().replaceAll(".*\"pollingRequestId\":\"([^\"]+)\".*", "$1");
        // Seeded with the unfinished marker so the loop polls at least once; it stops when
        // finishDate is no longer null.
        String result = "\"finishDate\":null";
        for (int attempt = 0; attempt < 50 && result.contains("\"finishDate\":null"); attempt++) {
            Thread.sleep(200);
            result = TestingFixtures.v1("GET", "/api/v1/polling/result/" + pollingRequestId, null).body();
        }
        try {
            assertThat(result).contains("\"status\":\"FINISHED\"").contains("\"polledTestRunIds\":[\"" + testRunId + "\"]");
            // Descending order on result_status is relied on to put the SUCCESS row of g1 first.
            assertThat(jdbc().queryForList("SELECT expected_msg_id, result_status FROM test_run_result WHERE test_run_id = ? ORDER BY result_status DESC", testRunId))
                .hasSize(2).first().isEqualTo(Map.of("expected_msg_id", expectedSameId, "result_status", "SUCCESS"));
            // Of the two successful messages set up front, one remains after g2's changed content.
            assertThat(jdbc().queryForMap("SELECT received_messages_count, failed_messages_count, successful_messages_count FROM test_run WHERE id = ?", testRunId))
                .containsEntry("received_messages_count", 2).containsEntry("failed_messages_count", 1).containsEntry("successful_messages_count", 1);
        } finally {
            // The run's results and message runs are deleted even when an assertion fails.
            jdbc().update("DELETE FROM test_run_result WHERE test_run_id = ?", testRunId);
            jdbc().update("DELETE FROM message_run WHERE test_run_id = ?", testRunId);
        }
    }

    @Test
    void pollingWithoutKnownTestRunsIsRefused() throws Exception {
        HttpResponse<String> start = RunningProgram.post("/api/polling/poll-messages", "{\"testRunIds\":[\"" + UUID.randomUUID() + "\"]}");

        RunningProgram.assertRefused(start, "No test runs to poll were found");
    }

    @Test
    void testRunResultsAreFoundByTestRun() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Result iFlow"), "Result case");
        String testRunId = fixtures.testRun(testCaseId, null);
        String resultId = fixtures.testRunResult(testCaseId, testRunId);

        HttpResponse<String> search = RunningProgram.post("/api/test-run-result/search", "{\"testRunIds\":[\"" + testRunId + "\"]}");

        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(search.body()).contains("\"id\":\"" + resultId + "\"").contains("\"resultStatus\":\"ERROR\"");
        // An unknown run id gives exactly an empty data array, not an error.
        assertThat(RunningProgram.post("/api/test-run-result/search", "{\"testRunIds\":[\"" + UUID.randomUUID() + "\"]}").body())
            .isEqualTo("{\"data\":[]}");
    }

    @Test
    void testingResultsCleanerRemovesRunsOlderThanTheLifetimeOnItsCron() throws Exception {
        String testCaseId = fixtures.testCase(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Cleaned iFlow"), "Cleaned case");
        String oldRunId = fixtures.testRun(testCaseId, null);
        String oldResultId = fixtures.testRunResult(testCaseId, oldRunId);
        // Moves the first run 40 days back, past the lifetime of 30 set below; the second run
        // keeps its current date.
        jdbc().update("UPDATE test_run SET run_date = now() - interval '40 days' WHERE id = ?", oldRunId);
        String newRunId = fixtures.testRun(testCaseId, null);
        // Enables the cleaner, gives it a six-field cron with a seconds field that fires every
        // second, and sets the lifetime.
        List<String> names = List.of("enableTestingResultsCleanerTask", "testingResultsCleanerTask", "testingResultsLifetimePeriod");
        List<String> values = List.of("true", "* * * * * ?", "30");
        for (int index = 0; index < names.size(); index++) {
            jdbc().update("INSERT INTO property (id, organization_id, name, val) VALUES (?, ?, ?, ?)",
                UUID.randomUUID().toString(), TestingFixtures.ORGANIZATION_ID, names.get(index), values.get(index));
        }
        try {
            // Waiting just over a second lets the every-second cron come due before runDueJobs is
            // called once.
            Thread.sleep(1100);
            RunningProgram.bean(OrganizationScheduledJobsService.class).runDueJobs();
        } finally {
            // Deleted even if the job throws, so later tests see no cleaner settings.
            names.forEach(name -> jdbc().update("DELETE FROM property WHERE organization_id = ? AND name = ?", TestingFixtures.ORGANIZATION_ID, name));
        }

        // Only the old run and its result are gone; the new run remains.
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_run WHERE id = ?", Integer.class, oldRunId)).isZero();
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_run_result WHERE id = ?", Integer.class, oldResultId)).isZero();
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM test_run WHERE id = ?", Integer.class, newRunId)).isEqualTo(1);
    }
}
