package com.garravan.irt.monitoring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.exception.RuleNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.monitoring.alert.handler.AlertHandler;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.CpiMetricReceivedAlert;
import com.garravan.irt.monitoring.metric.collector.InfrastructureMonitoringCollector;
import com.garravan.irt.util.cipher.GarravanCipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Monitoring jobs of the seeded organization: message monitor filters reading the message
 * processing logs of a CPI tenant (played by an HttpServer of this test), the latency metric and the
 * metric search, the runtime statistics of test runs, the handling of a received metric alert, the
 * PI message operations on alerts, and the test e-mail of the SMTP settings.
 */
class MonitoringJobsTest {

    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static final List<String> tenantRequests = new CopyOnWriteArrayList<>();
    private static HttpServer tenant;
    private static Agent agent;
    private static boolean cipherSecretSet;

    @BeforeAll
    static void startTenant() throws Exception {
        // the request context of an agent is built with the cipher of the stored secrets (README, "Start")
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv("IRT_CIPHER_SECRET") == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "monitoring-test-secret");
            cipherSecretSet = true;
        }
        tenant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tenant.createContext("/", MonitoringJobsTest::answer);
        tenant.start();
        agent = new Agent();
        agent.setOrganizationId(ORG);
        agent.setSystemId("MON_" + RUN);
        agent.setPlatform(Platform.CPI);
        agent.setProtocol(Protocol.http);
        agent.setHost("127.0.0.1");
        agent.setPort(tenant.getAddress().getPort());
        agent.setUsername("mon-user");
        agent.setAdditionalData("{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\",\"messageProcessingHost\":\"127.0.0.1\"}");
        RunningProgram.bean(AgentDao.class).insert(agent, false);
    }

    @AfterAll
    static void stopTenant() {
        tenant.stop(0);
        if (cipherSecretSet) {
            System.clearProperty(GarravanCipher.SECRET_PROPERTY);
        }
        RunningProgram.jdbc().update("DELETE FROM message_monitor_filter WHERE agent_id = ?", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM metric WHERE metric_spec_id IN (SELECT id FROM metric_spec WHERE agent_id = ?)", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM metric_spec WHERE agent_id = ?", agent.getId());
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(agent.getId(), ORG, false);
    }

    /**
     * The message processing logs API: $count gives 2, a page gives one failed message.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = fullyDecoded(exchange.getRequestURI().getRawPath());
        String query = fullyDecoded(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
        tenantRequests.add(exchange.getRequestMethod() + " " + path + "?" + query);
        if (path.equals("/api/v1/MessageProcessingLogs/$count")) {
            respond(exchange, 200, "text/plain", "2");
        } else if (path.equals("/api/v1/MessageProcessingLogs")) {
            String guid = query.contains("MessageGuid eq 'MGCONF'") ? "MGCONF" : "MG1";
            respond(exchange, 200, "application/json", "{\"d\":{\"results\":[{\"MessageGuid\":\"" + guid + "\",\"CorrelationId\":\""
                + (guid.equals("MGCONF") ? "IRT_conf_1" : "C1") + "\",\"IntegrationFlowName\":\"Orders\","
                + "\"Status\":\"FAILED\",\"LogStart\":\"/Date(1700000000000)/\",\"LogEnd\":\"/Date(1700000001000)/\"}]}}");
        } else if (path.endsWith("')/Attachments")) {
            respond(exchange, 200, "application/json", "{\"d\":{\"results\":[{\"Id\":\"A1\",\"Name\":\"order\",\"ContentType\":\"text/xml\"}]}}");
        } else if (path.endsWith("')/MessageStoreEntries") || path.equals("/api/v1/DataStoreEntries")) {
            respond(exchange, 200, "application/json", "{\"d\":{\"results\":[]}}");
        } else if (path.equals("/http/figafirt/latencytest")) {
            respond(exchange, 200, "text/plain", "ok");
        } else {
            respond(exchange, 404, "text/plain", "");
        }
    }

    /**
     * Decoded until it no longer changes: the CPI client encodes its encoded OData query once more
     * (reported), which a tenant would read as a literal.
     */
    private static String fullyDecoded(String text) {
        for (String decoded = URLDecoder.decode(text, StandardCharsets.UTF_8); !decoded.equals(text); decoded = URLDecoder.decode(text, StandardCharsets.UTF_8)) {
            text = decoded;
        }
        return text;
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static JsonNode data(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body()).path("data");
    }

    @Test
    void messageMonitorFilterReadsTheMessageProcessingLogsOfTheTenant() throws Exception {
        String name = "Failed orders " + RUN;
        String request = "{\"agentId\":\"" + agent.getId() + "\",\"name\":\"" + name + "\",\"period\":\"LAST_24_HOURS\",\"strategy\":\"ALL_CONDITIONS\","
            + "\"statuses\":[\"FAILED\"],\"sender\":\"Shop\",\"artifacts\":[]}";
        assertThat(RunningProgram.post("/api/message-monitor", request).statusCode()).isEqualTo(200);
        // the name is unique per agent
        assertThat(RunningProgram.post("/api/message-monitor", request).statusCode()).isGreaterThanOrEqualTo(400);

        JsonNode filter = data(RunningProgram.get("/api/message-monitor?agentId=" + agent.getId())).valueStream()
            .filter(each -> each.path("name").asString().equals(name)).findFirst().orElseThrow();
        assertThat(filter.path("messageProcessingLogsCount").asInt()).isEqualTo(2);
        String id = filter.path("id").asString();

        JsonNode logs = data(RunningProgram.post("/api/message-monitor/message-processing-logs",
            "{\"messageMonitorFilterId\":\"" + id + "\",\"top\":10,\"skip\":0}"));
        assertThat(logs.path("totalCount").asInt()).isEqualTo(2);
        assertThat(logs.path("messageProcessingLogs").get(0).path("messageGuid").asString()).isEqualTo("MG1");
        String page = tenantRequests.stream().filter(line -> line.startsWith("GET /api/v1/MessageProcessingLogs?")).reduce((a, b) -> b).orElseThrow();
        assertThat(page).contains("$top=10", "Status eq 'FAILED' or Status eq 'ESCALATED'", "Sender eq 'Shop'", "LogEnd ge datetime'");

        assertThat(RunningProgram.delete("/api/message-monitor/" + id, null).statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM message_monitor_filter WHERE id = ?", Integer.class, id)).isZero();
    }

    @Test
    void attachmentsOfAMessageAreListedButThoseOfAConfidentialOneAreNotDownloaded() throws Exception {
        assertThat(RunningProgram.post("/api/message-monitor", "{\"agentId\":\"" + agent.getId() + "\",\"name\":\"Attachments " + RUN
            + "\",\"statuses\":[\"ALL\"]}").statusCode()).isEqualTo(200);
        String id = RunningProgram.jdbc().queryForObject("SELECT id FROM message_monitor_filter WHERE agent_id = ? AND name = ?", String.class,
            agent.getId(), "Attachments " + RUN);

        JsonNode metadata = data(RunningProgram.get("/api/message-monitor/" + id + "/attachments-metadata-and-links/MG1"));
        assertThat(metadata.path("correlationId").asString()).isEqualTo("C1");
        assertThat(metadata.path("attachments").get(0).path("id").asString()).isEqualTo("A1");
        assertThat(metadata.path("attachments").get(0).path("payloadType").asString()).isEqualTo("MPL_ATTACHMENT");

        tenantRequests.clear();
        // the download answers octet-stream, so the request accepts any type
        HttpResponse<String> confidential = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + RunningProgram.context().getEnvironment().getProperty("local.server.port") + "/api/message-monitor/" + id + "/attachments/download"))
            .header("Authorization", "Bearer " + RunningProgram.adminToken())
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"messageGuid\":\"MGCONF\",\"attachmentId\":\"A1\",\"attachmentName\":\"order\","
                + "\"payloadType\":\"MPL_ATTACHMENT\"}"))
            .build(), HttpResponse.BodyHandlers.ofString());
        assertThat(confidential.statusCode()).isGreaterThanOrEqualTo(400).isNotIn(401, 403, 406);
        assertThat(tenantRequests).anyMatch(line -> line.contains("('MGCONF')/Attachments"));
        assertThat(tenantRequests).noneMatch(line -> line.contains("$value"));
    }

    @Test
    void filteringConditionJoinsTheConditionsAsTheStrategySays() throws Exception {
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
        List<Metric> metrics = collector.collectMetrics(agent, new Date());
        assertThat(metrics).hasSize(1);
        assertThat(metrics.get(0).getValue()).isGreaterThanOrEqualTo(0D);
        assertThat(tenantRequests).contains("POST /http/figafirt/latencytest?");

        JsonNode specs = data(RunningProgram.get("/api/metric/metric-spec/" + agent.getId()));
        assertThat(specs.size()).isEqualTo(1);
        String specId = specs.get(0).path("id").asString();
        assertThat(specs.get(0).path("metricType").asString()).isEqualTo("IFLOW_LATENCY");
        // a second measurement uses the same spec
        collector.collectMetrics(agent, new Date());
        assertThat(data(RunningProgram.get("/api/metric/metric-spec/" + agent.getId())).size()).isEqualTo(1);

        long now = System.currentTimeMillis();
        for (int age = 1; age <= 3; age++) {
            RunningProgram.jdbc().update("INSERT INTO metric (id, metric_spec_id, collecting_date, val, organization_id) VALUES (?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), specId, new Timestamp(now - age * 60_000L), 10D * age, ORG);
        }
        JsonNode page = data(RunningProgram.post("/api/metric/search",
            "{\"agentIds\":[\"" + agent.getId() + "\"],\"metricTypes\":[\"IFLOW_LATENCY\"],\"countOfObjectsOnPage\":2,\"countOfSkippedObjects\":0}"));
        assertThat(page.path("totalCount").asInt()).isEqualTo(3);
        assertThat(page.path("metrics").valueStream().map(metric -> metric.path("value").asDouble()).toList()).containsExactly(10D, 20D);
        JsonNode recent = data(RunningProgram.post("/api/metric/search", "{\"agentIds\":[\"" + agent.getId() + "\"],\"metricTypes\":[\"IFLOW_LATENCY\"],"
            + "\"fromDate\":" + (now - 90_000L) + "}"));
        assertThat(recent.path("metrics").valueStream().map(metric -> metric.path("value").asDouble()).toList()).containsExactly(10D);
    }

    @Test
    void runtimeStatisticsAreAnsweredForTheOrganization() throws Exception {
        HttpResponse<String> response = RunningProgram.get("/api/runtime-statistics/test-runs");
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        assertThat(JSON.readTree(response.body()).path("data").isObject()).isTrue();
    }

    @Test
    void receivedMetricAlertIsStoredWithTheFirstMatchingRule() {
        Consumer consumer = new Consumer();
        consumer.setName("metric consumer " + RUN);
        consumer.setAgentId(agent.getId());
        consumer.setAgent(agent);
        consumer.setConsumerType(ConsumerType.METRIC_CONSUMER);
        consumer.setOrganizationId(ORG);
        Rule notMatching = rule("/nothing-here");
        Rule matching = rule(null);
        matching.setInitialStatus(AlertStatus.WAITING);
        AlertHandler handler = RunningProgram.bean(AlertHandler.class);

        assertThatThrownBy(() -> handler.handle(new HandleAlertRequest<>(metricAlert(), consumer, List.of(notMatching))))
            .isInstanceOf(RuleNotFoundException.class);

        Alert alert = handler.handle(new HandleAlertRequest<>(metricAlert(), consumer, List.of(notMatching, matching)));
        try {
            assertThat(alert.getRuleId()).isEqualTo(matching.getId());
            assertThat(RunningProgram.jdbc().queryForObject("SELECT status FROM alert WHERE id = ?", String.class, alert.getId())).isEqualTo("WAITING");
            assertThat(RunningProgram.jdbc().queryForObject("SELECT threshold_value FROM metric_alert_metadata WHERE alert_id = ?", Double.class, alert.getId()))
                .isEqualTo(100D);
            assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM alert_to_attachment_link WHERE alert_id = ?", Integer.class, alert.getId()))
                .isEqualTo(1);
        } finally {
            RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT attachment_id FROM alert_to_attachment_link WHERE alert_id = ?)", alert.getId());
            RunningProgram.jdbc().update("DELETE FROM alert_to_attachment_link WHERE alert_id = ?", alert.getId());
            RunningProgram.jdbc().update("DELETE FROM metric_alert_metadata WHERE alert_id = ?", alert.getId());
            RunningProgram.jdbc().update("DELETE FROM alert WHERE id = ?", alert.getId());
        }
    }

    @Test
    void piMessageOperationsRefuseAnUnknownAlert() throws Exception {
        String body = "{\"alertId\":\"" + UUID.randomUUID() + "\",\"agentId\":\"" + agent.getId() + "\"}";
        HttpResponse<String> resend = RunningProgram.post("/api/pi-message/resend", body);
        assertThat(resend.statusCode()).isGreaterThanOrEqualTo(400).isNotIn(401, 403);
        assertThat(RunningProgram.post("/api/pi-message/cancel", body).statusCode()).isGreaterThanOrEqualTo(400).isNotIn(401, 403);
    }

    @Test
    void testEmailReachesTheSmtpServer() throws Exception {
        String recipient = "ops-" + UUID.randomUUID() + "@example.com";
        JsonNode result = data(RunningProgram.post("/api/properties/test-email-integration", "{\"email\":\"" + recipient + "\"}"));
        assertThat(result.path("success").asBoolean()).as(result.toString()).isTrue();
        List<String> recipients = new ArrayList<>();
        for (MimeMessage mail : RunningProgram.standIns().getSmtp().receivedMails()) {
            recipients.add(Arrays.toString(mail.getAllRecipients()));
        }
        assertThat(recipients).contains("[" + recipient + "]");
    }

    private static Rule rule(String xpath) {
        Rule rule = new Rule();
        rule.setXpath(xpath);
        rule.setOrganizationId(ORG);
        return rule;
    }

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
