/*
 * Part of the SAP Cloud Integration tenant stand-in: the runtime. Messages sent to the deployed
 * integration flows (senders HTTP /http/**, SOAP and IDoc /cxf/**, OData /gw/odata/**), their message
 * processing logs, data store entries, the deployed runtime artifacts and the deploy task status (/api/v1 and the web UI's operations view).
 */
package standin.cpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.xml.sax.SAXException;

import standin.http.Exchanges;

/**
 * Answers the runtime paths from the tenant's state. A message to a sender path and {address} runs the
 * integration flow whose deployed sender address (urlPath) is the address: it sends the body it got
 * to its receivers in turn (the http addresses of its model, parameters resolved), answers the last
 * receiver's answer (the body it got when it has none) and writes a message processing log (correlation id from SAP_MplCorrelationId, sender and
 * receiver from SAP_Sender/SAP_Receiver, the body it answers as attachment and, when the model has a Persist
 * step, as message store entry, one run with a step per model step, the body in each data store the
 * model names). A body sent as XML that is not well-formed
 * fails the message (500, status FAILED with its error information).
 */
final class RuntimeApi implements HttpHandler {

    private static final String API = "/api/v1/";
    /**
     * The paths of the senders the runtime serves (HTTP, SOAP and IDoc, OData), each followed by the address.
     */
    static final List<String> SENDER_PATHS = List.of("/http/", "/cxf/", "/gw/odata/");
    private static final Pattern KEY = Pattern.compile("\\('((?:[^']|'')*)'\\)");
    private static final Pattern NAMED_KEY = Pattern.compile("(\\w+)='((?:[^']|'')*)'|(\\w+)=(\\d+)");
    private static final String COMPONENTS_LIST = "/itspaces/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentsListCommand";

    private static final HttpClient RECEIVERS = HttpClient.newHttpClient();

    private final TenantState state;
    private final List<Message> messages = new ArrayList<>();
    private final List<Map<String, Object>> dataStoreEntries = new ArrayList<>();
    private final Map<String, byte[]> dataStorePayloads = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    /**
     * A processed message: its log, error text, attachments, message store entries and run.
     */
    private static final class Message {
        final Map<String, Object> log = new LinkedHashMap<>();
        String error;
        String errorStepId;
        final List<Map<String, Object>> attachments = new ArrayList<>();
        final Map<String, byte[]> contents = new LinkedHashMap<>();
        final List<Map<String, Object>> storeEntries = new ArrayList<>();
        final Map<String, Object> run = new LinkedHashMap<>();
        final List<Map<String, Object>> steps = new ArrayList<>();
    }

    RuntimeApi(TenantState state) {
        this.state = state;
    }

    /**
     * Registers the runtime paths at the tenant.
     */
    void register(CpiTenantStandIn tenant) {
        SENDER_PATHS.forEach(senderPath -> tenant.register(senderPath, this));
        tenant.register(COMPONENTS_LIST, this);
        for (String entitySet : List.of("IntegrationRuntimeArtifacts", "BuildAndDeployStatus", "MessageProcessingLogs", "MessageProcessingLogRuns",
            "MessageProcessingLogRunSteps", "MessageProcessingLogAttachments", "MessageStoreEntries", "TraceMessages", "DataStoreEntries")) {
            tenant.register(API + entitySet, this);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (String senderPath : SENDER_PATHS) {
            if (path.startsWith(senderPath)) {
                receive(exchange, path.substring(senderPath.length() - 1));
                return;
            }
        }
        synchronized (state) {
            if (path.equals(COMPONENTS_LIST)) {
                List<Map<String, Object>> components = new ArrayList<>();
                state.runtimeArtifacts.values().forEach(artifact -> components.add(component(artifact)));
                Exchanges.sendJson(exchange, 200, Map.of("artifactInformations", components));
            } else if (path.startsWith(API + "IntegrationRuntimeArtifacts")) {
                runtimeArtifacts(exchange, path);
            } else if (path.startsWith(API + "BuildAndDeployStatus")) {
                String status = state.deployTasks.get(namedKeys(path).get("TaskId"));
                if (status == null) {
                    notFound(exchange, "deploy task");
                } else {
                    Exchanges.sendJson(exchange, 200, Map.of("d", Map.of("TaskId", namedKeys(path).get("TaskId"), "Status", status)));
                }
            } else if (path.startsWith(API + "DataStoreEntries")) {
                dataStoreEntries(exchange, path);
            } else {
                messageProcessingLogs(exchange, path);
            }
        }
    }

    private static Map<String, Object> component(TenantState.RuntimeArtifact artifact) {
        Map<String, Object> component = new LinkedHashMap<>();
        component.put("id", artifact.regId);
        component.put("symbolicName", artifact.id);
        component.put("name", artifact.name);
        component.put("version", artifact.version);
        component.put("type", artifact.type);
        component.put("deployedBy", artifact.deployedBy);
        component.put("deployedOn", artifact.deployedOn.toString());
        component.put("semanticState", artifact.status);
        return component;
    }

    private void runtimeArtifacts(HttpExchange exchange, String path) throws IOException {
        String id = key(path, "IntegrationRuntimeArtifacts");
        if (id == null) {
            Exchanges.sendJson(exchange, 200, ODataQuery.results(ODataQuery.select(
                state.runtimeArtifacts.values().stream().map(TenantState.RuntimeArtifact::entity).toList(), Exchanges.query(exchange))));
            return;
        }
        TenantState.RuntimeArtifact artifact = state.runtimeArtifacts.get(id);
        if (artifact == null) {
            notFound(exchange, "runtime artifact " + id);
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            state.runtimeArtifacts.remove(id);
            Exchanges.send(exchange, 202, null, null);
        } else if (path.endsWith("/Configurations")) {
            List<Map<String, Object>> configurations = new ArrayList<>();
            artifact.configurations.forEach((key, value) -> configurations.add(configuration(key, value)));
            Exchanges.sendJson(exchange, 200, ODataQuery.results(configurations));
        } else {
            Exchanges.sendJson(exchange, 200, ODataQuery.single(artifact.entity()));
        }
    }

    static Map<String, Object> configuration(String key, String value) {
        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put("ParameterKey", key);
        configuration.put("ParameterValue", value);
        configuration.put("DataType", "xsd:string");
        configuration.put("Description", "");
        return configuration;
    }

    /**
     * Runs the integration flow whose sender address is the path.
     */
    private void receive(HttpExchange exchange, String address) throws IOException {
        byte[] body = Exchanges.body(exchange);
        TenantState.RuntimeArtifact artifact;
        synchronized (state) {
            artifact = state.runtimeArtifacts.values().stream()
                .filter(candidate -> "STARTED".equals(candidate.status) && candidate.urlPaths.stream().anyMatch(urlPath -> matches(urlPath, address)))
                .findFirst().orElse(null);
        }
        if (artifact == null) {
            Exchanges.sendText(exchange, 404, "No deployed integration flow has the address " + address);
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String error = xmlError(contentType, body);
        String correlationId = header(exchange, "SAP_MplCorrelationId", "A" + UUID.randomUUID().toString().replace("-", "").substring(1));
        Instant start = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        if (error == null) {
            try {
                body = callReceivers(artifact, body, contentType, correlationId);
            } catch (IOException ex) {
                error = "com.sap.it.rt.adapter.http.api.exception.HttpResponseException: " + ex.getMessage();
            }
        }
        Message message = new Message();
        String guid = "A" + UUID.randomUUID().toString().replace("-", "").substring(1);
        Map<String, Object> log = message.log;
        log.put("MessageGuid", guid);
        log.put("CorrelationId", correlationId);
        log.put("ApplicationMessageId", header(exchange, "SAP_ApplicationID", null));
        log.put("ApplicationMessageType", header(exchange, "SAP_MessageType", null));
        log.put("LogStart", start);
        log.put("LogEnd", Instant.now().truncatedTo(ChronoUnit.MILLIS));
        log.put("Sender", header(exchange, "SAP_Sender", null));
        log.put("Receiver", header(exchange, "SAP_Receiver", null));
        log.put("IntegrationFlowName", artifact.id);
        log.put("Status", error == null ? "COMPLETED" : "FAILED");
        log.put("CustomStatus", error == null ? "COMPLETED" : "FAILED");
        log.put("LogLevel", "INFO");
        log.put("AlternateWebLink", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/itspaces/shell/monitoring/MessageDetails/"
            + "%7B%22messageGuid%22:%22" + guid + "%22%7D");
        String attachmentId = "sap-it-res:msg:" + guid + ":" + ids.incrementAndGet();
        message.attachments.add(new LinkedHashMap<>(Map.of("Id", attachmentId, "MessageGuid", guid, "Name", "payload",
            "ContentType", contentType == null ? "application/octet-stream" : contentType, "TimeStamp", start, "PayloadSize", body.length)));
        message.contents.put(attachmentId, body);
        if (artifact.persists) {
            String storeEntryId = "sap-it-res:msg:" + guid + ":" + ids.incrementAndGet();
            message.storeEntries.add(new LinkedHashMap<>(Map.of("Id", storeEntryId, "MessageGuid", guid, "MessageStoreId", "Persist",
                "TimeStamp", start, "HasAttachments", false)));
            message.contents.put(storeEntryId, body);
        }
        String runId = "R" + UUID.randomUUID().toString().replace("-", "").substring(1);
        message.run.put("Id", runId);
        message.run.put("OverallState", log.get("Status"));
        message.run.put("RunStart", start);
        message.run.put("RunStop", log.get("LogEnd"));
        List<String> stepIds = artifact.stepIds.isEmpty() ? List.of("StartEvent_1", "EndEvent_1") : artifact.stepIds;
        for (int index = 0; index < stepIds.size(); index++) {
            // A failed message is always logged as failing at the second model step, or the only
            // one, whatever caused the error. That step is also reported as LastErrorModelStepId.
            // The Cloud Integration runtime instead records the step where processing actually
            // stopped.
            boolean failed = error != null && index == Math.min(1, stepIds.size() - 1);
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("RunId", runId);
            step.put("ChildCount", index + 1);
            step.put("StepId", "MPL_STEP_" + (index + 1));
            step.put("ModelStepId", stepIds.get(index));
            step.put("ChildMessageProcessingLogId", null);
            step.put("StepStart", start);
            step.put("StepStop", log.get("LogEnd"));
            step.put("Status", failed ? "FAILED" : "COMPLETED");
            step.put("RunStepProperties", Map.of("results", List.of()));
            message.steps.add(step);
            if (failed) {
                message.errorStepId = stepIds.get(index);
                break;
            }
        }
        message.error = error;
        synchronized (state) {
            messages.add(message);
            if (error == null) {
                for (String store : artifact.dataStores) {
                    writeDataStoreEntry(store, artifact.id, guid, body, exchange);
                }
            }
        }
        exchange.getResponseHeaders().set("SAP_MessageProcessingLogID", guid);
        if (error == null) {
            Exchanges.send(exchange, 200, contentType == null ? "application/octet-stream" : contentType, body);
        } else {
            Exchanges.sendText(exchange, 500, error);
        }
    }

    /**
     * Sends the body to each receiver address of the artifact in turn (POST, with its content type
     * and the message's SAP_MplCorrelationId); each receiver's answer is the body that goes on.
     */
    private static byte[] callReceivers(TenantState.RuntimeArtifact artifact, byte[] body, String contentType, String correlationId) throws IOException {
        byte[] current = body;
        for (String address : artifact.receiverAddresses) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address)).header("SAP_MplCorrelationId", correlationId)
                .POST(HttpRequest.BodyPublishers.ofByteArray(current));
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            HttpResponse<byte[]> answer;
            try {
                answer = RECEIVERS.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            } catch (IOException ex) {
                throw new IOException("Receiver " + address + " can't be reached: " + ex, ex);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("The call of receiver " + address + " was interrupted", ex);
            }
            if (answer.statusCode() / 100 != 2) {
                throw new IOException("Receiver " + address + " answered with HTTP response code " + answer.statusCode());
            }
            current = answer.body();
        }
        return current;
    }

    private static boolean matches(String urlPath, String address) {
        String normalized = urlPath.startsWith("/") ? urlPath : "/" + urlPath;
        return normalized.endsWith("/*") ? address.startsWith(normalized.substring(0, normalized.length() - 1)) : normalized.equals(address);
    }

    private static String header(HttpExchange exchange, String name, String fallback) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Why an XML body is not well-formed; null for a good or non-XML body.
     */
    private static String xmlError(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().contains("xml") || body.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            return null;
        } catch (SAXException ex) {
            return "com.sap.it.rt.adapter.http.api.exception.HttpResponseException: The message is not well-formed XML: " + ex.getMessage();
        } catch (IOException | ParserConfigurationException ex) {
            return ex.getMessage();
        }
    }

    private void writeDataStoreEntry(String store, String iflow, String guid, byte[] body, HttpExchange exchange) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("Id", guid);
        entry.put("DataStoreName", store);
        entry.put("IntegrationFlow", iflow);
        entry.put("Type", "");
        entry.put("Status", "Waiting");
        entry.put("MessageId", guid);
        entry.put("DueAt", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS));
        entry.put("CreatedAt", Instant.now().truncatedTo(ChronoUnit.MILLIS));
        entry.put("RetainUntil", Instant.now().plus(90, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS));
        dataStoreEntries.add(entry);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("body"));
            out.write(body);
            out.closeEntry();
            out.putNextEntry(new ZipEntry("headers.prop"));
            StringBuilder headers = new StringBuilder();
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (!"Authorization".equalsIgnoreCase(name)) {
                    headers.append(name).append('=').append(String.join(",", values)).append('\n');
                }
            });
            out.write(headers.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.closeEntry();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        dataStorePayloads.put(store + "|" + iflow + "|" + guid, zip.toByteArray());
    }

    private void dataStoreEntries(HttpExchange exchange, String path) throws IOException {
        if (!path.contains("(")) {
            Exchanges.sendJson(exchange, 200, ODataQuery.results(ODataQuery.select(dataStoreEntries, Exchanges.query(exchange))));
            return;
        }
        Map<String, String> keys = namedKeys(path);
        byte[] payload = dataStorePayloads.get(keys.get("DataStoreName") + "|" + keys.get("IntegrationFlow") + "|" + keys.get("Id"));
        if (payload == null) {
            notFound(exchange, "data store entry " + keys.get("Id"));
        } else {
            Exchanges.send(exchange, 200, "application/zip", payload);
        }
    }

    private void messageProcessingLogs(HttpExchange exchange, String path) throws IOException {
        String rest = path.substring(API.length());
        if (rest.equals("MessageProcessingLogs/$count")) {
            Exchanges.sendText(exchange, 200, String.valueOf(ODataQuery.filter(logs(), Exchanges.query(exchange).get("$filter")).size()));
        } else if (rest.equals("MessageProcessingLogs")) {
            Exchanges.sendJson(exchange, 200, ODataQuery.results(ODataQuery.select(logs(), Exchanges.query(exchange))));
        } else if (rest.startsWith("MessageProcessingLogs(")) {
            Message message = messages.stream().filter(each -> each.log.get("MessageGuid").equals(key(rest, "MessageProcessingLogs"))).findFirst().orElse(null);
            String navigation = rest.substring(rest.indexOf(')') + 1);
            if (message == null) {
                notFound(exchange, "message processing log");
            } else if (navigation.isEmpty()) {
                Exchanges.sendJson(exchange, 200, ODataQuery.single(message.log));
            } else if (navigation.equals("/ErrorInformation")) {
                Exchanges.sendJson(exchange, 200, ODataQuery.single(errorInformation(message)));
            } else if (navigation.equals("/ErrorInformation/$value")) {
                Exchanges.sendText(exchange, message.error == null ? 404 : 200, message.error == null ? "No error information" : message.error);
            } else if (navigation.equals("/Attachments")) {
                Exchanges.sendJson(exchange, 200, ODataQuery.results(message.attachments));
            } else if (navigation.equals("/MessageStoreEntries")) {
                Exchanges.sendJson(exchange, 200, ODataQuery.results(message.storeEntries));
            } else if (navigation.equals("/Runs")) {
                Exchanges.sendJson(exchange, 200, ODataQuery.results(List.of(message.run)));
            } else {
                notFound(exchange, "resource " + navigation);
            }
        } else if (rest.startsWith("MessageProcessingLogRuns(") && rest.endsWith("/RunSteps")) {
            String runId = key(rest, "MessageProcessingLogRuns");
            Message message = messages.stream().filter(each -> each.run.get("Id").equals(runId)).findFirst().orElse(null);
            if (message == null) {
                notFound(exchange, "run " + runId);
            } else {
                Exchanges.sendJson(exchange, 200, ODataQuery.results(message.steps));
            }
        } else if (rest.startsWith("MessageProcessingLogRunSteps(") && rest.endsWith("/TraceMessages")) {
            String runId = namedKeys(rest).get("RunId");
            if (messages.stream().noneMatch(each -> each.run.get("Id").equals(runId))) {
                notFound(exchange, "run step");
            } else {
                // the integration flows run with log level INFO, which writes no traces
                Exchanges.sendJson(exchange, 200, ODataQuery.results(List.of()));
            }
        } else if (rest.startsWith("MessageProcessingLogAttachments(") || rest.startsWith("MessageStoreEntries(")) {
            String id = key(rest, rest.substring(0, rest.indexOf('(')));
            byte[] content = messages.stream().map(each -> each.contents.get(id)).filter(Objects::nonNull).findFirst().orElse(null);
            if (content == null) {
                notFound(exchange, "attachment " + id);
            } else {
                Exchanges.send(exchange, 200, "application/octet-stream", content);
            }
        } else {
            notFound(exchange, "resource " + rest);
        }
    }

    private List<Map<String, Object>> logs() {
        return messages.stream().map(message -> message.log).toList();
    }

    private static Map<String, Object> errorInformation(Message message) {
        Map<String, Object> information = new LinkedHashMap<>();
        information.put("MessageGuid", message.log.get("MessageGuid"));
        information.put("Type", message.error == null ? null : "ERROR");
        information.put("LastErrorModelStepId", message.errorStepId);
        return information;
    }

    /**
     * The single quoted key after entitySet in the path, e.g. Logs('x') gives x; null when none.
     */
    static String key(String path, String entitySet) {
        int at = path.indexOf(entitySet + "(");
        if (at < 0) {
            return null;
        }
        Matcher matcher = KEY.matcher(path.substring(at + entitySet.length()));
        return matcher.lookingAt() ? matcher.group(1).replace("''", "'") : null;
    }

    /**
     * The named keys of the path's first key predicate, e.g. (Id='a',Version='active').
     */
    static Map<String, String> namedKeys(String path) {
        Map<String, String> keys = new LinkedHashMap<>();
        int open = path.indexOf('(');
        if (open < 0) {
            return keys;
        }
        Matcher matcher = NAMED_KEY.matcher(path.substring(open + 1, path.indexOf(')', open)));
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                keys.put(matcher.group(1), matcher.group(2).replace("''", "'"));
            } else {
                keys.put(matcher.group(3), matcher.group(4));
            }
        }
        return keys;
    }

    static void notFound(HttpExchange exchange, String what) throws IOException {
        Exchanges.sendJson(exchange, 404, Map.of("error", Map.of("code", "Not Found", "message", Map.of("lang", "en", "value", "No " + what + " found"))));
    }
}
