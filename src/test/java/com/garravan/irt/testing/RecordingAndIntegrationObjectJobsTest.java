/*
 * Integration tests that call the running program's internal API for recording requests,
 * integration objects and saved send-message requests, and check the JSON bodies by substring or
 * read the database through jdbc(). Rows are made through one TestingFixtures object, which
 * records what it creates so that cleanUp can remove it after each test. The synchronization test
 * goes further. It deploys two iFlows on the CPI tenant, synchronizes the tenant agent, runs a
 * test case on one of the objects, undeploys the other iFlow and synchronizes again. Because the
 * synchronization writes rows the fixtures never recorded, that test deletes them itself in a
 * finally block.
 */
package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.SynchronizationBehindLicenceCheck;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Recording requests, integration objects (the objects that test cases record and run on) and
 * their saved send-message requests, through the internal API as the administrator.
 */
class RecordingAndIntegrationObjectJobsTest {

    /**
     * JUnit makes a new instance of the class for each test by default, so every test gets its own
     * fixtures and its own record of created rows.
     */
    private final TestingFixtures fixtures = new TestingFixtures();

    @AfterEach
    void cleanUp() {
        // Runs after every test, whether it passed or failed, and deletes the rows the fixtures
        // recorded.
        fixtures.cleanUp();
    }

    @Test
    void recordingRequestsAreFoundByIntegrationObjectAndStatus() throws Exception {
        // Both recording requests belong to the same object, so only the status filter can tell
        // them apart.
        String objectId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Recorded iFlow");
        String startedId = fixtures.recordingRequest(objectId, "STARTED");
        String finishedId = fixtures.recordingRequest(objectId, "FINISHED");

        HttpResponse<String> all = RunningProgram.post("/api/recording-request/search", "{\"integrationObjectId\":\"" + objectId + "\"}");
        assertThat(all.statusCode()).isEqualTo(200);
        assertThat(all.body()).contains("\"id\":\"" + startedId + "\"").contains("\"id\":\"" + finishedId + "\"");

        // Adding recordingStatuses narrows the same search. The finished request's bare id must
        // then appear nowhere in the body.
        HttpResponse<String> started = RunningProgram.post("/api/recording-request/search",
            "{\"integrationObjectId\":\"" + objectId + "\",\"recordingStatuses\":[\"STARTED\"]}");
        assertThat(started.body()).contains("\"id\":\"" + startedId + "\"").doesNotContain(finishedId);
    }

    @Test
    void integrationObjectsAreFoundAndReadWithTheirConfigurations() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "Searched iFlow");
        // The second object sits under a separate agent, so the agentId filter alone has to leave
        // it out.
        String otherId = fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Other iFlow");

        HttpResponse<String> search = RunningProgram.post("/api/integration-object/search", "{\"agentId\":\"" + agentId + "\"}");
        assertThat(search.statusCode()).isEqualTo(200);
        assertThat(search.body()).contains("\"id\":\"" + objectId + "\"").doesNotContain(otherId);

        HttpResponse<String> byId = RunningProgram.get("/api/integration-object/" + objectId);
        assertThat(byId.statusCode()).isEqualTo(200);
        assertThat(byId.body()).contains("\"title\":\"Searched iFlow\"").contains("\"agentId\":\"" + agentId + "\"");
        // The row is counted directly to confirm that exactly one integration_object row stands
        // behind the object read by id.
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM integration_object WHERE id = ?", Integer.class, objectId)).isEqualTo(1);
    }

    @Test
    void sendMessageRequestsAreListedPerAgentAndCriteria() throws Exception {
        String agentId = fixtures.agent("CPI", "127.0.0.1", 1);
        String objectId = fixtures.integrationObject(agentId, "IFLOW", "Sent iFlow");
        String ordersId = sendMessageRequest(objectId, "orders");
        String invoicesId = sendMessageRequest(objectId, "invoices");
        // The third request uses the same "orders" collection but another agent's object, so both
        // listings below must leave it out because of its agent, not its collection.
        String otherAgentsId = sendMessageRequest(fixtures.integrationObject(fixtures.agent("CPI", "127.0.0.1", 1), "IFLOW", "Other iFlow"), "orders");

        HttpResponse<String> perAgent = RunningProgram.get("/api/send-message-requests/agents/" + agentId);
        assertThat(perAgent.statusCode()).isEqualTo(200);
        assertThat(perAgent.body()).contains(ordersId).contains(invoicesId).doesNotContain(otherAgentsId);

        // The collections query parameter leaves only "orders" requests of this agent, so
        // invoicesId drops out as well.
        HttpResponse<String> byCollection = RunningProgram.get("/api/send-message-requests/agents/" + agentId + "/search-by-criteria?collections=orders");
        assertThat(byCollection.body()).contains(ordersId).doesNotContain(invoicesId).doesNotContain(otherAgentsId);
    }

    @Test
    void synchronizedIFlowsBecomeIFlowIntegrationObjectsWhoseTestCasePasses() throws Exception {
        // Eight characters of a random UUID keep this run's iFlow names apart from other runs.
        // Note that in the LIKE pattern "%_" + suffix the underscore matches any single character.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        CpiTenantContent.deployIFlow("Synced_" + suffix, "Orders_" + suffix, "/synced/orders/" + suffix);
        CpiTenantContent.deployIFlow("Synced_" + suffix, "Invoices_" + suffix, "/synced/invoices/" + suffix);
        String agentId = fixtures.tenantAgent();
        // Joins each IFLOW object to its CPI data row through hcp_object_data_id. Sorting by
        // technical_name puts "Invoices_…" before "Orders_…".
        String objects = "SELECT o.id, d.technical_name, d.package_name, d.version, d.deployed, d.status, o.deleted FROM integration_object o "
            + "JOIN cpi_integration_object_data d ON d.id = o.hcp_object_data_id WHERE o.agent_id = ? AND o.object_type = 'IFLOW' "
            + "AND d.technical_name LIKE ? ORDER BY d.technical_name";
        try {
            // Synchronizes the tenant agent in this thread, so the objects exist when the query
            // below reads them.
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId));
            List<Map<String, Object>> synced = jdbc().queryForList(objects, agentId, "%_" + suffix);
            assertThat(synced).extracting(row -> row.get("technical_name") + " " + row.get("package_name") + " " + row.get("version") + " "
                + row.get("deployed") + " " + row.get("status") + " " + row.get("deleted"))
                .containsExactly("Invoices_" + suffix + " Synced_" + suffix + " 1.0.0 true STARTED false",
                    "Orders_" + suffix + " Synced_" + suffix + " 1.0.0 true STARTED false");

            // Index 1 is the Orders iFlow, because of the ORDER BY technical_name above.
            String ordersId = (String) synced.get(1).get("id");
            String testCaseId = fixtures.testCase(ordersId, "Synced orders");
            // The inbound and outbound messages share group g1 and the same payload, so the
            // comparison expects a match. The address is the deployed iFlow's path with /http in
            // front.
            String inboundId = fixtures.message(testCaseId, "INBOUND", "g1", "/http/synced/orders/" + suffix, "<order><id>1</id></order>");
            fixtures.message(testCaseId, "OUTBOUND", "g1", "/http/synced/orders/" + suffix, "<order><id>1</id></order>");
            // The last argument is null, so the run belongs to no suite run; the same argument
            // takes a suite run id elsewhere.
            List<String> testRunIds = fixtures.runTestCase(agentId, ordersId, testCaseId, null);
            try {
                assertThat(TestingFixtures.sendAndWait(testRunIds, inboundId)).containsEntry("run_status", "SENT");
                // Waits while the run's status still reads UNFINISHED, then expects it finished
                // with no failed message.
                assertThat(TestingFixtures.waitFor("SELECT status, failed_messages_count FROM test_run WHERE id = ?", "status", "UNFINISHED", testRunIds.getFirst()))
                    .containsEntry("status", "FINISHED").containsEntry("failed_messages_count", 0);
                assertThat(jdbc().queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, testRunIds.getFirst()))
                    .containsExactly("SUCCESS");
            } finally {
                // Removes the run's output even when an assertion fails, so the cleanup below can
                // delete the integration objects.
                TestingFixtures.deleteRunOutput(testRunIds, null);
            }

            // The next run updates the same objects: the undeployed iFlow is no longer deployed.
            CpiTenantContent.call("DELETE", "/api/v1/IntegrationRuntimeArtifacts('Invoices_" + suffix + "')", null);
            // A second synchronization of the same agent.
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId));
            // The ids are unchanged: the Invoices row now shows deployed false and a null status,
            // while Orders stays deployed and STARTED.
            assertThat(jdbc().queryForList(objects, agentId, "%_" + suffix)).extracting(row -> row.get("id") + " " + row.get("deployed") + " " + row.get("status"))
                .containsExactly(synced.get(0).get("id") + " false null", ordersId + " true STARTED");
        } finally {
            // Child rows go before their parents: object data before objects, links and blob
            // entries (found through payload_id) before the tracked objects that point to them.
            jdbc().update("DELETE FROM cpi_integration_object_data WHERE integration_object_id IN (SELECT id FROM integration_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM integration_object WHERE agent_id = ?", agentId);
            jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agentId);
            jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
        }
    }

    /**
     * Inserts a request row directly, with a fixed address, adapter type and empty additional
     * data. It registers the row with the fixtures so that cleanUp deletes it.
     */
    private String sendMessageRequest(String integrationObjectId, String collection) {
        String id = UUID.randomUUID().toString();
        jdbc().update("INSERT INTO send_message_request (id, integration_object_id, organization_id, collection, name, url, adapter_type, additional_data) "
            + "VALUES (?, ?, ?, ?, ?, '/http/orders', 'HTTP', '{}')", id, integrationObjectId, TestingFixtures.ORGANIZATION_ID, collection, "Request " + id);
        fixtures.created("send_message_request", id);
        return id;
    }
}
