/*
 * Runs the monitoring features of the running program end to end against a CPI tenant served by
 * CpiTenantContent and a PI system from RunningProgram.standIns(). The @BeforeAll step sets a
 * cipher secret when none is configured, stores one CPI agent for the seeded organization, deploys
 * two iFlows and posts four orders, keeping the GUIDs of the failed Shop order and the
 * confidential order. Tests share that agent and those GUIDs, and they tag names with the RUN
 * suffix so data from other runs cannot match. @AfterAll deletes the filters, metrics and metric
 * specs of the agent before the agent itself.
 */
package com.garravan.irt.monitoring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.exception.RuleNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.monitoring.alert.handler.AlertHandler;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.CpiMetricReceivedAlert;
import com.garravan.irt.monitoring.metric.collector.InfrastructureMonitoringCollector;
import com.garravan.irt.util.cipher.GarravanCipher;

import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.camel.CamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Monitoring jobs of the seeded organization: message monitor filters reading the message
 * processing logs of the Cloud Integration tenant stand-in, the latency metric and the
 * metric search, the runtime statistics of test runs, the handling of a received metric alert, the
 * PI message operations on alerts, and the test e-mail of the SMTP settings.
 */
class MonitoringJobsTest {

    /**
     * Shared by data() and the runtime statistics test to parse response bodies; JsonNode.path
     * gives a missing node rather than null, so absent fields fail as assertion mismatches instead
     * of NullPointerExceptions.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    /**
     * The first eight characters of a random UUID, which is its first hex group; it suffixes
     * system ids, iFlow names, endpoint paths, correlation ids and filter names.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static Agent agent;
    private static String failedGuid;
    private static String confidentialGuid;
    /**
     * Set only when createAgentAndMessages wrote the property itself, so removeAgent clears a
     * value this class added and leaves one supplied from outside in place.
     */
    private static boolean cipherSecretSet;

    @BeforeAll
    static void createAgentAndMessages() throws Exception {
        // the request context of an agent is built with the cipher of the stored secrets (README, "Start")
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv("IRT_CIPHER_SECRET") == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "monitoring-test-secret");
            cipherSecretSet = true;
        }
        agent = new Agent();
        agent.setOrganizationId(ORG);
        agent.setSystemId("MON_" + RUN);
        agent.setPlatform(Platform.CPI);
        agent.setProtocol(Protocol.http);
        agent.setHost("127.0.0.1");
        agent.setPort(CpiTenantContent.port());
        agent.setUsername(CpiTenantContent.USER);
        // The password is stored encrypted, so this line needs the secret from the step above; a
        // cipher created before it would have no secret.
        agent.setPassword(GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD));
        agent.setAdditionalData("{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\",\"messageProcessingHost\":\"127.0.0.1\"}");
        // From here on agent.getId() identifies this agent in requests, SQL cleanup and the
        // collector calls.
        RunningProgram.bean(AgentDao.class).insert(agent, false);
        // the Orders iFlow gets a good and two malformed orders (which fail), one of them from another sender, and a confidential one
        CpiTenantContent.deployIFlow("Mon_" + RUN, "Orders_" + RUN, "/orders-" + RUN);
        // Unlike the Orders iFlow, this one is deployed at a fixed path that carries no RUN
        // suffix.
        CpiTenantContent.deployIFlow("Mon_" + RUN, "Latency_" + RUN, "/figafirt/latencytest");
        sendOrder("<order/>", "Shop", "C_" + RUN);
        // A malformed Shop order with correlation id C_RUN; it is the only FAILED message from
        // sender Shop, so the filter test expects exactly one log and this GUID.
        failedGuid = sendOrder("<order>", "Shop", "C_" + RUN);
        // Fails like the previous order but with sender Other, so a filter on sender Shop leaves
        // it out.
        sendOrder("<order>", "Other", "C_" + RUN);
        // A well-formed order whose correlation id starts with IRT_conf_; the attachment test
        // expects its download to be refused as confidential.
        confidentialGuid = sendOrder("<order/>", "Shop", "IRT_conf_" + RUN);
    }

    /**
     * Posts the body to the Orders endpoint with the sender and correlation id headers, and
     * returns the SAP_MessageProcessingLogID response header; orElseThrow fails the setup if the
     * tenant sends none.
     */
    private static String sendOrder(String order, String sender, String correlationId) throws Exception {
        return CpiTenantContent.call("POST", "/http/orders-" + RUN, order, "Content-Type", "application/xml", "SAP_Sender", sender,
            "SAP_MplCorrelationId", correlationId).headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
    }

    @AfterAll
    static void removeAgent() {
        if (cipherSecretSet) {
            System.clearProperty(GarravanCipher.SECRET_PROPERTY);
        }
        // Filters go first; the metrics are deleted while their specs still exist, because the
        // subquery finds the metrics through metric_spec rows of this agent and would match
        // nothing once those rows are gone.
        RunningProgram.jdbc().update("DELETE FROM message_monitor_filter WHERE agent_id = ?", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM metric WHERE metric_spec_id IN (SELECT id FROM metric_spec WHERE agent_id = ?)", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM metric_spec WHERE agent_id = ?", agent.getId());
        // The agent row goes last, after every row that refers to it by agent_id.
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(agent.getId(), ORG, false);
    }

    /**
     * Asserts status 200 with the body as the description, so a failure shows the server's answer,
     * then returns the data node of the JSON body.
     */
    private static JsonNode data(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body()).path("data");
    }

    @Test
    void messageMonitorFilterReadsTheMessageProcessingLogsOfTheTenant() throws Exception {
        String name = "Failed orders " + RUN;
        // With ALL_CONDITIONS the filter needs status FAILED, sender Shop and the Orders_RUN
        // artifact together: of the four orders only failedGuid qualifies, since the good and the
        // confidential orders are well-formed and the other failed one has sender Other.
        String request = "{\"agentId\":\"" + agent.getId() + "\",\"name\":\"" + name + "\",\"period\":\"LAST_24_HOURS\",\"strategy\":\"ALL_CONDITIONS\","
            + "\"statuses\":[\"FAILED\"],\"sender\":\"Shop\",\"artifacts\":[{\"name\":\"Orders_" + RUN + "\"}]}";
        assertThat(RunningProgram.post("/api/message-monitor", request).statusCode()).isEqualTo(200);
        // the name is unique per agent
        RunningProgram.assertRefused(RunningProgram.post("/api/message-monitor", request), "Message Monitor Filter " + name + " already exists for agent MON_" + RUN);

        // The agent may hold filters from other tests, so the new one is picked by its name.
        JsonNode filter = data(RunningProgram.get("/api/message-monitor?agentId=" + agent.getId())).valueStream()
            .filter(each -> each.path("name").asString().equals(name)).findFirst().orElseThrow();
        assertThat(filter.path("messageProcessingLogsCount").asInt()).isEqualTo(1);
        String id = filter.path("id").asString();

        JsonNode logs = data(RunningProgram.post("/api/message-monitor/message-processing-logs",
            "{\"messageMonitorFilterId\":\"" + id + "\",\"top\":10,\"skip\":0}"));
        assertThat(logs.path("totalCount").asInt()).isEqualTo(1);
        assertThat(logs.path("messageProcessingLogs").get(0).path("messageGuid").asString()).isEqualTo(failedGuid);

        // The delete is confirmed in the table as well as by the status code.
        assertThat(RunningProgram.delete("/api/message-monitor/" + id, null).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM message_monitor_filter WHERE id = ?", Integer.class, id)).isZero();
    }

    @Test
    void attachmentsOfAMessageAreListedButThoseOfAConfidentialOneAreNotDownloaded() throws Exception {
        // Statuses ALL puts no status condition on this filter, so it covers every message of
        // Orders_RUN.
        assertThat(RunningProgram.post("/api/message-monitor", "{\"agentId\":\"" + agent.getId() + "\",\"name\":\"Attachments " + RUN
            + "\",\"statuses\":[\"ALL\"],\"artifacts\":[{\"name\":\"Orders_" + RUN + "\"}]}").statusCode()).isEqualTo(200);
        // The id is read from the table, because the response of the create call is only checked
        // for its status.
        String id = RunningProgram.jdbc().queryForObject("SELECT id FROM message_monitor_filter WHERE agent_id = ? AND name = ?", String.class,
            agent.getId(), "Attachments " + RUN);

        JsonNode metadata = data(RunningProgram.get("/api/message-monitor/" + id + "/attachments-metadata-and-links/" + failedGuid));
        assertThat(metadata.path("correlationId").asString()).isEqualTo("C_" + RUN);
        String attachmentId = metadata.path("attachments").get(0).path("id").asString();
        assertThat(metadata.path("attachments").get(0).path("payloadType").asString()).isEqualTo("MPL_ATTACHMENT");
        // the PayloadSize the tenant names: the bytes of the order sent
        assertThat(metadata.path("attachments").get(0).path("size").asLong()).isEqualTo("<order>".length());

        // the download answers octet-stream, so the request accepts any type
        HttpResponse<String> confidential = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + RunningProgram.context().getEnvironment().getProperty("local.server.port") + "/api/message-monitor/" + id + "/attachments/download"))
            .header("Authorization", "Bearer " + RunningProgram.adminToken())
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"messageGuid\":\"" + confidentialGuid + "\",\"attachmentId\":\"" + attachmentId + "\",\"attachmentName\":\"order\","
                + "\"payloadType\":\"MPL_ATTACHMENT\"}"))
            .build(), HttpResponse.BodyHandlers.ofString());
        RunningProgram.assertRefused(confidential, "Message related to correlationId IRT_conf_" + RUN + " has confidential data");
    }

    @Test
    void filteringConditionJoinsTheConditionsAsTheStrategySays() throws Exception {
        // With ANY_CONDITION each condition becomes its own parenthesized group joined by or; the
        // two statuses expand into four tenant statuses inside one group, and the single quote in
        // the receiver comes out doubled, as OData string literals require.
        String condition = data(RunningProgram.post("/api/message-monitor/build-filtering-condition",
            "{\"strategy\":\"ANY_CONDITION\",\"statuses\":[\"SUCCESSFUL\",\"CANCELLED\"],\"receiver\":\"O'Hara\"}")).asString();
        assertThat(condition).isEqualTo("((Status eq 'COMPLETED' or Status eq 'CANCELLED' or Status eq 'DISCARDED' or Status eq 'ABANDONED'))"
            + " or (Receiver eq 'O''Hara')");
        // ALL stands for no status condition
        assertThat(data(RunningProgram.post("/api/message-monitor/build-filtering-condition",
            "{\"statuses\":[\"ALL\"],\"sender\":\"Shop\"}")).asString()).isEqualTo("Sender eq 'Shop'");
    }

    @Test
    void latencyMetricIsMeasuredAndMetricsAreSearchedPerAgent() throws Exception {
        InfrastructureMonitoringCollector collector = RunningProgram.bean(InfrastructureMonitoringCollector.class);
        // Each call measures the agent once and returns a single latency, which must be
        // non-negative.
        List<Metric> metrics = collector.collectMetrics(agent, new Date());
        assertThat(metrics).hasSize(1);
        assertThat(metrics.get(0).getValue()).isGreaterThanOrEqualTo(0D);

        // The first collection left exactly one metric spec of type IFLOW_LATENCY for this agent.
        JsonNode specs = data(RunningProgram.get("/api/metric/metric-spec/" + agent.getId()));
        assertThat(specs.size()).isEqualTo(1);
        String specId = specs.get(0).path("id").asString();
        assertThat(specs.get(0).path("metricType").asString()).isEqualTo("IFLOW_LATENCY");
        // a second measurement uses the same spec
        collector.collectMetrics(agent, new Date());
        assertThat(data(RunningProgram.get("/api/metric/metric-spec/" + agent.getId())).size()).isEqualTo(1);

        long now = System.currentTimeMillis();
        // Inserts three rows aged 60, 120 and 180 seconds with values 10, 20 and 30, all under the
        // spec found above.
        for (int age = 1; age <= 3; age++) {
            RunningProgram.jdbc().update("INSERT INTO metric (id, metric_spec_id, collecting_date, val, organization_id) VALUES (?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), specId, new Timestamp(now - age * 60_000L), 10D * age, ORG);
        }
        // The window ends 30 seconds before now, so only rows dated at least that early count;
        // with a page of 2 and nothing skipped, totalCount still reports all 3 rows while the page
        // holds 10 and 20, the two most recent.
        JsonNode page = data(RunningProgram.post("/api/metric/search",
            "{\"agentIds\":[\"" + agent.getId() + "\"],\"metricTypes\":[\"IFLOW_LATENCY\"],\"countOfObjectsOnPage\":2,\"countOfSkippedObjects\":0,"
                + "\"toDate\":" + (now - 30_000L) + "}"));
        assertThat(page.path("totalCount").asInt()).isEqualTo(3);
        assertThat(page.path("metrics").valueStream().map(metric -> metric.path("value").asDouble()).toList()).containsExactly(10D, 20D);
        // From 90 to 30 seconds before now only the row aged 60 seconds fits, so the search
        // returns the single value 10.
        JsonNode recent = data(RunningProgram.post("/api/metric/search", "{\"agentIds\":[\"" + agent.getId() + "\"],\"metricTypes\":[\"IFLOW_LATENCY\"],"
            + "\"fromDate\":" + (now - 90_000L) + ",\"toDate\":" + (now - 30_000L) + "}"));
        assertThat(recent.path("metrics").valueStream().map(metric -> metric.path("value").asDouble()).toList()).containsExactly(10D);
    }

    @Test
    void runtimeStatisticsAreAnsweredForTheOrganization() throws Exception {
        // Only the shape of the answer is checked: status 200 and an object under data.
        HttpResponse<String> response = RunningProgram.get("/api/runtime-statistics/test-runs");
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        assertThat(JSON.readTree(response.body()).path("data").isObject()).isTrue();
    }

    @Test
    void receivedMetricAlertIsStoredWithTheFirstMatchingRule() {
        // The consumer gets both the agent id and the agent object, and METRIC_CONSUMER as its
        // type.
        Consumer consumer = new Consumer();
        consumer.setName("metric consumer " + RUN);
        consumer.setAgentId(agent.getId());
        consumer.setAgent(agent);
        consumer.setConsumerType(ConsumerType.METRIC_CONSUMER);
        consumer.setOrganizationId(ORG);
        // Built by rule(); the shown results are that the rule with an xpath does not match this
        // alert while the rule with a null xpath does.
        Rule notMatching = rule("/nothing-here");
        Rule matching = rule(null);
        // Checked in the stored alert row below, where the status must be WAITING.
        matching.setInitialStatus(AlertStatus.WAITING);
        AlertHandler handler = RunningProgram.bean(AlertHandler.class);

        // With the non-matching rule as the only candidate the handler throws
        // RuleNotFoundException.
        assertThatThrownBy(() -> handler.handle(new HandleAlertRequest<>(metricAlert(), consumer, List.of(notMatching))))
            .isInstanceOf(RuleNotFoundException.class);

        // With both rules present the handler takes the one that matches, even though it comes
        // second in the list.
        Alert alert = handler.handle(new HandleAlertRequest<>(metricAlert(), consumer, List.of(notMatching, matching)));
        try {
            assertThat(alert.getRuleId()).isEqualTo(matching.getId());
            assertThat(RunningProgram.jdbc().queryForObject("SELECT status FROM alert WHERE id = ?", String.class, alert.getId())).isEqualTo("WAITING");
            // The threshold 100 set in metricAlert() is stored in the alert's metric metadata.
            assertThat(RunningProgram.jdbc().queryForObject("SELECT threshold_value FROM metric_alert_metadata WHERE alert_id = ?", Double.class, alert.getId()))
                .isEqualTo(100D);
            // Handling stores exactly one attachment link for the alert.
            assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM alert_to_attachment_link WHERE alert_id = ?", Integer.class, alert.getId()))
                .isEqualTo(1);
        } finally {
            // The blob entries are found through the link table, so they must go before the links;
            // links and metadata go before the alert row they point to.
            RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT attachment_id FROM alert_to_attachment_link WHERE alert_id = ?)", alert.getId());
            RunningProgram.jdbc().update("DELETE FROM alert_to_attachment_link WHERE alert_id = ?", alert.getId());
            RunningProgram.jdbc().update("DELETE FROM metric_alert_metadata WHERE alert_id = ?", alert.getId());
            RunningProgram.jdbc().update("DELETE FROM alert WHERE id = ?", alert.getId());
        }
    }

    @Test
    void piMessageOperationsRefuseAnUnknownAlert() throws Exception {
        // A random id that no alert has, so resend and cancel must both refuse it with the same
        // message.
        String alertId = UUID.randomUUID().toString();
        String body = "{\"alertId\":\"" + alertId + "\",\"agentId\":\"" + agent.getId() + "\"}";
        RunningProgram.assertRefused(RunningProgram.post("/api/pi-message/resend", body), "Alert " + alertId + " not found");
        RunningProgram.assertRefused(RunningProgram.post("/api/pi-message/cancel", body), "Alert " + alertId + " not found");
    }

    @Test
    void piMessageOfAProAlertIsResentAndCancelledByItsKey() throws Exception {
        // The PI system listens on this port; the agent below points at the same port.
        int piPort = RunningProgram.standIns().getPi().port();
        // a message the adapter engine can't route: it ends in a system error
        HttpResponse<String> sent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + piPort
                + "/XISOAPAdapter/MessageServlet?senderService=BS_SHOP&interface=SI_Unrouted_" + RUN))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("PIUSER:changeit".getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("<order/>")).build(), HttpResponse.BodyHandlers.ofString());
        // (?s) lets . span line breaks, and the greedy prefix keeps the text of the last
        // sap:MessageId element; if the body holds no such element, the whole body is returned
        // unchanged.
        String messageId = sent.body().replaceAll("(?s).*<sap:MessageId[^>]*>([^<]+)<.*", "$1");
        // A PRO agent for the PI system, with its password encrypted by the cipher set up in
        // createAgentAndMessages.
        Agent pi = new Agent();
        pi.setOrganizationId(ORG);
        pi.setSystemId("PI_" + RUN);
        pi.setPlatform(Platform.PRO);
        pi.setProtocol(Protocol.http);
        pi.setHost("127.0.0.1");
        pi.setPort(piPort);
        pi.setUsername("PIUSER");
        pi.setPassword(GarravanCipher.create().encrypt("changeit"));
        RunningProgram.bean(AgentDao.class).insert(pi, false);
        Alert alert = new Alert();
        alert.setOrganizationId(ORG);
        alert.setAlertType(AlertType.PRO_MESSAGE_ALERT);
        alert.setCreationDate(new Date());
        // The alert is stored through the mapper rather than through the handler; the metadata
        // below is linked to it by alert.getId().
        RunningProgram.bean(AlertMapper.class).insert(alert);
        ProAlertMetadata metadata = new ProAlertMetadata();
        metadata.setAlertId(alert.getId());
        metadata.setAlertType(AlertType.PRO_MESSAGE_ALERT);
        metadata.setOrganizationId(ORG);
        metadata.setMessageMetadata(new ProAlertMetadata.MessageMetadata());
        // The Java string "\\" is a single backslash: the key joins the extracted message id with
        // fixed parts, and resend and cancel address the message by this key.
        metadata.getMessageMetadata().setMessageKey(messageId + "\\OUTBOUND\\af.pis.pistandin\\EO\\0");
        // Both flags are set, so the alert claims that the message can be restarted and cancelled.
        metadata.getMessageMetadata().setRestartable(true);
        metadata.getMessageMetadata().setCancelable(true);
        RunningProgram.bean(ProAlertMetadataMapper.class).insert(metadata);
        try {
            String body = "{\"alertId\":\"" + alert.getId() + "\",\"agentId\":\"" + pi.getId() + "\"}";
            HttpResponse<String> resent = RunningProgram.post("/api/pi-message/resend", body);
            assertThat(resent.statusCode()).as(resent.body()).isEqualTo(200);
            HttpResponse<String> cancelled = RunningProgram.post("/api/pi-message/cancel", body);
            assertThat(cancelled.statusCode()).as(cancelled.body()).isEqualTo(200);
            // the engine refuses to cancel a cancelled message again
            HttpResponse<String> refused = RunningProgram.post("/api/pi-message/cancel", body);
            assertThat(refused.statusCode()).as(refused.body()).isEqualTo(500);
            assertThat(JSON.readTree(refused.body()).path("message").asString()).startsWith("cancelMessages of the adapter message monitor failed: ");
        } finally {
            // The metadata goes first since it points at the alert, and the PI agent last.
            RunningProgram.jdbc().update("DELETE FROM pro_alert_metadata WHERE alert_id = ?", alert.getId());
            RunningProgram.jdbc().update("DELETE FROM alert WHERE id = ?", alert.getId());
            RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(pi.getId(), ORG, false);
        }
    }

    @Test
    void infrastructureMonitoringRouteStoresTheLatencyOfEachCpiAgent() throws Exception {
        // The start lies one second in the past as a margin, so the query below finds metrics
        // stored from this test on.
        Timestamp start = new Timestamp(System.currentTimeMillis() - 1000);
        // what the route's timer fires every five minutes: an exchange through the route's steps
        CamelContext camelContext = RunningProgram.bean(CamelContext.class);
        // The route's processor runs once on an empty exchange instead of waiting for its timer.
        camelContext.getRoute("infrastructureMonitoringRoute").getProcessor().process(new DefaultExchange(camelContext));
        // singleElement requires exactly one latency row for this agent since start, which must be
        // non-negative.
        assertThat(RunningProgram.jdbc().queryForList("SELECT m.val FROM metric m JOIN metric_spec ms ON ms.id = m.metric_spec_id"
            + " WHERE ms.agent_id = ? AND m.collecting_date >= ?", Double.class, agent.getId(), start)).singleElement()
            .satisfies(latency -> assertThat(latency).isGreaterThanOrEqualTo(0D));
    }

    @Test
    void testEmailReachesTheSmtpServer() throws Exception {
        // A random address, so only mail sent by this test matches.
        String recipient = "ops-" + UUID.randomUUID() + "@example.com";
        JsonNode result = data(RunningProgram.post("/api/properties/test-email-integration", "{\"email\":\"" + recipient + "\"}"));
        assertThat(result.path("success").asBoolean()).as(result.toString()).isTrue();
        List<String> recipients = new ArrayList<>();
        // Arrays.toString turns a mail's recipients into a string such as "[a@b]" for a single
        // recipient, which is the form the check below expects.
        for (MimeMessage mail : RunningProgram.standIns().getSmtp().receivedMails()) {
            recipients.add(Arrays.toString(mail.getAllRecipients()));
        }
        assertThat(recipients).contains("[" + recipient + "]");
    }

    /**
     * Sets only the xpath and the organization; a null xpath is passed through as it is.
     */
    private static Rule rule(String xpath) {
        Rule rule = new Rule();
        rule.setXpath(xpath);
        rule.setOrganizationId(ORG);
        return rule;
    }

    /**
     * Builds one metric with value 250 against GREATER_THAN 100, so the value lies above the
     * threshold; the error hash is computed before the alert is returned for the handler.
     */
    private static CpiMetricReceivedAlert metricAlert() {
        MetricAlertMetadata.MetricDto metric = new MetricAlertMetadata.MetricDto();
        metric.setCollectingDate(new Date());
        metric.setValue(250D);
        CpiMetricReceivedAlert alert = new CpiMetricReceivedAlert(List.of(metric), UUID.randomUUID().toString(), MetricType.IFLOW_LATENCY,
            ThresholdOperator.GREATER_THAN, 100D);
        alert.calculateAndSetErrorHash();
        return alert;
    }
}
