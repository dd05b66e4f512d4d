/*
 * Exercises testing with mock data against the running program and the tenant reached through
 * CpiTenantContent. The first test uploads and deploys an iFlow whose send step calls an
 * externalized receiver address, and switches the integration object to mock data. It stores
 * inbound messages with recorded answers in two groups and runs the test case. It checks that both
 * results succeed and then waits until the deployed configuration shows the original receiver
 * again. The second test calls the mock endpoint directly without logon and expects refusals for
 * an unknown or absent correlation id.
 */
package com.garravan.irt.testing;

import static com.garravan.irt.testing.TestingFixtures.jdbc;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.SynchronizationBehindLicenceCheck;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Testing with mock data ("Don't use original receiver communication (mock endpoints)"): the
 * receivers of the tested iFlow's send steps answer from the recorded messages through the mock
 * endpoint while the test runs, and are put back afterwards.
 */
class MockDataTestingJobsTest {

    /**
     * The same id appears in the iFlow model, in the modelStepId of each recorded answer and in
     * the mock endpoint path, so all three refer to one step.
     */
    private static final String SEND_STEP = "ServiceTask_Send";

    private final TestingFixtures fixtures = new TestingFixtures();

    @AfterEach
    void cleanUp() {
        fixtures.cleanUp();
    }

    @Test
    void runWithMockDataGetsTheRecordedReceiverAnswersAndPutsTheReceiverBack() throws Exception {
        // Eight characters of a random UUID make the package, iFlow, receiver path and inbound
        // address unique per run, so repeated runs on the same tenant do not collide.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String iFlowId = "MockOrders_" + suffix;
        // The original receiver is a per-run path on the tenant itself; the test later looks for
        // this exact string in both configurations.
        String receiver = "http://127.0.0.1:" + CpiTenantContent.port() + "/http/erp-" + suffix;
        CpiTenantContent.createPackage("MockPackage_" + suffix);
        // The archive holds two entries: parameters.prop sets ERP_Address to the receiver, and the
        // model refers to it as {{ERP_Address}}.
        CpiTenantContent.uploadIFlow("MockPackage_" + suffix, iFlowId, CpiTenantContent.iFlow(iFlowId,
            "src/main/resources/parameters.prop", "ERP_Address=" + receiver + "\n",
            "src/main/resources/scenarioflows/integrationflow/" + iFlowId + ".iflw", model("/mock/orders-" + suffix)));
        CpiTenantContent.call("POST", "/api/v1/DeployIntegrationDesigntimeArtifact?Id='" + iFlowId + "'&Version='active'", null);
        String agentId = fixtures.tenantAgent();
        // The synchronization runs behind the licence check before integrationObject looks up the
        // iFlow by its id.
        SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId));
        String objectId = fixtures.integrationObject(agentId, "IFLOW", iFlowId);
        // Only testWithMockData is set; a non-200 answer fails with the response body as the
        // description.
        HttpResponse<String> configured = TestingFixtures.v1("PUT", "/api/v1/integration-object/" + objectId + "/test-config",
            "{\"testConfiguration\":{\"testWithMockData\":true}}");
        assertThat(configured.statusCode()).as(configured.body()).isEqualTo(200);
        String testCaseId = fixtures.testCase(objectId, "Mocked orders");
        // Inbound message of group g1 at the iFlow's sender address; its id is passed to
        // sendAndWait below.
        String firstId = fixtures.message(testCaseId, "INBOUND", "g1", "/http/mock/orders-" + suffix, "<order><id>1</id></order>");
        // Each inbound message is paired by group id with a recorded answer: g1 is answered as
        // booked, g2 as rejected.
        recordedAnswer(testCaseId, "g1", "<orderResponse><id>1</id><status>booked</status></orderResponse>");
        fixtures.message(testCaseId, "INBOUND", "g2", "/http/mock/orders-" + suffix, "<order><id>2</id></order>");
        recordedAnswer(testCaseId, "g2", "<orderResponse><id>2</id><status>rejected</status></orderResponse>");
        // The last argument is null; every returned run id is sent and later removed, while the
        // checks read only the first.
        List<String> testRunIds = fixtures.runTestCase(agentId, objectId, testCaseId, null);
        try {
            // The receiver at its original address refuses calls without logon: the run passes only
            // when each send step got the recorded answer of its group from the mock endpoint.
            assertThat(TestingFixtures.sendAndWait(testRunIds, firstId)).containsEntry("run_status", "SENT").containsEntry("error_message", null);
            // Polls test_run until status leaves UNFINISHED, then expects both inbound messages
            // received and none failed.
            Map<String, Object> testRun = TestingFixtures.waitFor("SELECT status, received_messages_count, failed_messages_count FROM test_run WHERE id = ?",
                "status", "UNFINISHED", testRunIds.getFirst());
            assertThat(testRun).containsEntry("status", "FINISHED").containsEntry("received_messages_count", 2).containsEntry("failed_messages_count", 0);
            // One result per group, and both are SUCCESS.
            assertThat(jdbc().queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, testRunIds.getFirst()))
                .containsExactly("SUCCESS", "SUCCESS");
            assertThat(jdbc().queryForList("SELECT error_message FROM message_run WHERE test_run_id = ?", String.class, testRunIds.getFirst()))
                .containsOnlyNulls();
        } finally {
            // Run output is removed even when an assertion fails, and before the receiver check
            // below.
            TestingFixtures.deleteRunOutput(testRunIds, null);
        }

        // Afterwards the iFlow is configured and deployed with its own receiver again.
        String configurations = "/api/v1/IntegrationDesigntimeArtifacts(Id='" + iFlowId + "',Version='active')/Configurations";
        // Runtime configurations of the deployed artifact, as opposed to the design-time ones on
        // the line above; only this one is polled.
        String deployed = "/api/v1/IntegrationRuntimeArtifacts('" + iFlowId + "')/Configurations";
        // Up to 50 attempts 200 ms apart, about 10 seconds in all. The loop ends silently on
        // timeout, and the assertions below then report the failure.
        for (int attempt = 0; attempt < 50 && !CpiTenantContent.call("GET", deployed, null).body().contains(receiver); attempt++) {
            Thread.sleep(200);
        }
        // Both the design-time and the deployed configuration must carry the original receiver as
        // a ParameterValue in the JSON body.
        assertThat(CpiTenantContent.call("GET", configurations, null).body()).contains("\"ParameterValue\":\"" + receiver + "\"");
        assertThat(CpiTenantContent.call("GET", deployed, null).body()).contains("\"ParameterValue\":\"" + receiver + "\"");
    }

    @Test
    void mockEndpointOpenWithoutLogonRefusesAnUnknownOrMissingCorrelationId() throws Exception {
        // The endpoint is addressed by send step id. The builder is shared, so copy() keeps the
        // header off the second request.
        HttpRequest.Builder call = HttpRequest.newBuilder(URI.create(TestingFixtures.baseUrl() + "/api/cpi-testing-mock-data/step/" + SEND_STEP))
            .POST(HttpRequest.BodyPublishers.ofString("<order/>"));

        HttpResponse<String> unknown = HttpClient.newHttpClient().send(call.copy().header("SAP_MplCorrelationId", "AUnknown").build(),
            HttpResponse.BodyHandlers.ofString());
        // No SAP_MplCorrelationId header at all; the refusal text then shows the id as null.
        HttpResponse<String> missing = HttpClient.newHttpClient().send(call.build(), HttpResponse.BodyHandlers.ofString());

        RunningProgram.assertRefused(unknown, "No message of a test case being run with mock data has the correlation id AUnknown");
        RunningProgram.assertRefused(missing, "No message of a test case being run with mock data has the correlation id null");
    }

    /**
     * The recorded outbound message of the group at the send step: what the receiver answered.
     */
    private void recordedAnswer(String testCaseId, String groupId, String payload) {
        // Stored as an OUTBOUND message of the group with an empty address.
        String id = fixtures.message(testCaseId, "OUTBOUND", groupId, "", payload);
        // Inserts modelStepId right after the sourceSystemPlatform entry of additional_data. This
        // needs that exact substring in the stored JSON; without it REPLACE leaves the row as it
        // was.
        jdbc().update("UPDATE message SET additional_data = REPLACE(additional_data, '\"sourceSystemPlatform\":\"CPI\"', ?) WHERE id = ?",
            "\"sourceSystemPlatform\":\"CPI\",\"modelStepId\":\"" + SEND_STEP + "\"", id);
    }

    /**
     * An iFlow model: an HTTPS sender at the address, a send step whose HTTP receiver's address is
     * the externalized parameter ERP_Address.
     */
    private static String model(String address) {
        // The HTTPS sender listens at the given path under /http: model("/mock/orders-ab12cd34")
        // is called at /http/mock/orders-ab12cd34. The HTTP receiver's address is the
        // {{ERP_Address}} placeholder filled from parameters.prop.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
            + " xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\"><bpmn2:collaboration id=\"Collaboration_1\">"
            + "<bpmn2:participant id=\"Participant_Shop\" ifl:type=\"EndpointSender\" name=\"Shop\"/>"
            + "<bpmn2:participant id=\"Participant_Process\" ifl:type=\"IntegrationProcess\" name=\"Integration Process\" processRef=\"Process_1\"/>"
            + "<bpmn2:participant id=\"Participant_Erp\" ifl:type=\"EndpointRecevier\" name=\"ERP\"/>"
            + "<bpmn2:messageFlow id=\"MessageFlow_In\" sourceRef=\"Participant_Shop\" targetRef=\"StartEvent_1\"><bpmn2:extensionElements>"
            + "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>"
            + "<ifl:property><key>urlPath</key><value>" + address + "</value></ifl:property></bpmn2:extensionElements></bpmn2:messageFlow>"
            + "<bpmn2:messageFlow id=\"MessageFlow_Erp\" name=\"ERP orders\" sourceRef=\"" + SEND_STEP + "\" targetRef=\"Participant_Erp\"><bpmn2:extensionElements>"
            + "<ifl:property><key>ComponentType</key><value>HTTP</value></ifl:property>"
            + "<ifl:property><key>address</key><value>{{ERP_Address}}</value></ifl:property></bpmn2:extensionElements></bpmn2:messageFlow>"
            + "</bpmn2:collaboration><bpmn2:process id=\"Process_1\"><bpmn2:startEvent id=\"StartEvent_1\" name=\"Start\"/>"
            + "<bpmn2:serviceTask id=\"" + SEND_STEP + "\" name=\"Send to ERP\"><bpmn2:extensionElements>"
            + "<ifl:property><key>activityType</key><value>Send</value></ifl:property></bpmn2:extensionElements></bpmn2:serviceTask>"
            + "<bpmn2:endEvent id=\"EndEvent_1\" name=\"End\"/></bpmn2:process></bpmn2:definitions>";
    }
}
