package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Test suites (testing templates): creation, update, lookup, search, test cases, run and deletion,
 * their runs (testing template runs) and the mapping configuration built for test cases, through
 * the internal API as the administrator.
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
}
