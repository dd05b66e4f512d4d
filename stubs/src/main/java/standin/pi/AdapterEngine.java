/*
 * Plain stand-in of the adapter engine of an SAP PI/PO system: the SOAP adapter's message servlet,
 * the adapter message monitoring web service, the channel administration servlet and the message
 * overview servlet, answering from the adapter messages it received and delivered.
 */
package standin.pi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;

import tools.jackson.databind.JsonNode;

import standin.http.Exchanges;

/**
 * The adapter messages of the engine. A received message is delivered ("success") when the
 * directory's active objects route its sender and interface (an integrated configuration or a
 * receiver determination), else it ends in "systemError"; resending routes it again. A delivered
 * message gets its message to the receiver it names: the same message id in direction INBOUND,
 * logged after mapping (AM) with the content of the SOAP body, as no mapping runs here.
 */
public final class AdapterEngine {

    private static final DateTimeFormatter OVERVIEW_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
    private static final String SOAP_START = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">";
    private static final Pattern SOAP_BODY = Pattern.compile("<([\\w.-]+:)?Body(\\s[^>]*)?>");
    private static final Map<String, String> STATUS_COLUMNS = new LinkedHashMap<>();

    static {
        STATUS_COLUMNS.put("success", "Successful");
        STATUS_COLUMNS.put("systemError", "System Error");
        STATUS_COLUMNS.put("waiting", "Waiting");
        STATUS_COLUMNS.put("toBeDelivered", "To be Delivered");
        STATUS_COLUMNS.put("delivering", "Delivering");
        STATUS_COLUMNS.put("holding", "Holding");
        STATUS_COLUMNS.put("copied", "Copied");
        STATUS_COLUMNS.put("canceled", "Canceled with Errors");
    }

    private final DirectoryServices directory;
    private final String component;
    private final List<AdapterMessage> messages = new CopyOnWriteArrayList<>();

    AdapterEngine(DirectoryServices directory, String component) {
        this.directory = directory;
        this.component = component;
    }

    /**
     * The messages received so far, oldest first.
     */
    public List<AdapterMessage> messages() {
        return List.copyOf(messages);
    }

    /**
     * The SOAP adapter: keeps the posted message under a new message id with the header of the
     * query (senderService and interface are needed) and answers that id in the SOAP header.
     */
    void receive(HttpExchange exchange) throws IOException {
        Map<String, String> query = Exchanges.query(exchange);
        String payload = Exchanges.text(exchange);
        if (query.getOrDefault("senderService", "").isBlank() || query.getOrDefault("interface", "").isBlank()) {
            sendFault(exchange, "senderService and interface are needed to process the message");
            return;
        }
        String messageId = UUID.randomUUID().toString();
        String qos = query.getOrDefault("qos", "EO");
        AdapterMessage message = new AdapterMessage(messageId, messageId + "\\OUTBOUND\\" + component + "\\" + qos + "\\0",
            query.getOrDefault("senderParty", ""), query.get("senderService"), query.getOrDefault("receiverParty", ""),
            query.getOrDefault("receiverService", ""), query.get("interface"), query.getOrDefault("interfaceNamespace", ""), qos,
            LocalDateTime.now(), payload);
        // Routing runs at once on receipt and sets only success or systemError, so no message here
        // ever shows the waiting, delivering or holding statuses that the overview still lists as
        // columns (they always count zero).
        message.status = route(message);
        messages.add(message);
        // the console stands in for the engine's message monitor, where the ids are looked up
        System.out.println("PI stand-in: message " + messageId + " of " + message.senderService + " " + message.interfaceName + ": " + message.status);
        sendSoap(exchange, "", "<sap:MessageId xmlns:sap=\"http://sap.com/xi/XI/Message/30\">" + messageId + "</sap:MessageId>");
    }

    /**
     * The AdapterMessageMonitoringVi operations the program calls.
     */
    void monitor(HttpExchange exchange) throws IOException {
        JsonNode body = Exchanges.XML.readTree(Exchanges.text(exchange)).path("Body");
        String operation = body.propertyNames().isEmpty() ? "" : body.propertyNames().iterator().next();
        JsonNode request = body.path(operation);
        String response;
        switch (operation) {
            case "getMessagesByIDs" -> {
                List<String> ids = strings(request.path("messageIds"));
                StringBuilder list = new StringBuilder("<list>");
                messages.stream().filter(message -> ids.contains(message.messageId)).forEach(message -> {
                    appendData(list, message);
                    if (message.delivery != null) {
                        appendData(list, message.delivery);
                    }
                });
                response = list.append("</list><warning>false</warning>").toString();
            }
            case "resendMessages", "cancelMessages" -> {
                List<AdapterMessage> found = new ArrayList<>();
                for (String key : strings(request.path("messageKeys"))) {
                    AdapterMessage message = byKey(key);
                    if (message == null || "success".equals(message.status) || "canceled".equals(message.status)) {
                        sendFault(exchange, "Message " + key + (message == null ? " was not found" : " is in status " + message.status));
                        return;
                    }
                    found.add(message);
                }
                found.forEach(message -> message.status = operation.startsWith("resend") ? route(message) : "canceled");
                response = "";
            }
            case "failEoioMessage" -> {
                AdapterMessage message = byKey(request.path("messageKey").asString());
                if (message == null || !"EOIO".equals(message.qualityOfService)) {
                    sendFault(exchange, "Message " + request.path("messageKey").asString() + " is not an EOIO message of this engine");
                    return;
                }
                message.status = "systemError";
                response = "";
            }
            case "getLoggedMessageBytes" -> {
                AdapterMessage message = byKey(request.path("messageKey").asString());
                if (message == null) {
                    sendFault(exchange, "Message " + request.path("messageKey").asString() + " was not found");
                    return;
                }
                // the engine logs the message as received, before inbound processing, and the message to the receiver after mapping
                response = (message.inbound() ? "AM" : "BI").equals(request.path("version").asString())
                    ? Base64.getEncoder().encodeToString(message.payload.getBytes(StandardCharsets.UTF_8)) : "";
            }
            default -> {
                sendFault(exchange, "Unknown operation " + operation);
                return;
            }
        }
        sendSoap(exchange, "<rpl:" + operation + "Response xmlns:rpl=\"urn:AdapterMessageMonitoringVi\"><rpl:Response>" + response
            + "</rpl:Response></rpl:" + operation + "Response>");
    }

    /**
     * The channels of the active directory with their processing state: a channel whose
     * messages (sender channels: sent by its component; receiver channels: sent to it) include
     * one in error is in ERROR.
     */
    void channelStatus(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ChannelStatusResult><Channels>");
        for (Map.Entry<String, JsonNode> channel : directory.active("CommunicationChannel").entrySet()) {
            JsonNode id = channel.getValue().path("CommunicationChannelID");
            boolean sender = "Sender".equalsIgnoreCase(channel.getValue().path("Direction").asString());
            String componentId = id.path("ComponentID").asString();
            List<AdapterMessage> processed = messages.stream()
                .filter(message -> componentId.equals(sender ? message.senderService : message.receiverService)).toList();
            long failed = processed.stream().filter(message -> "systemError".equals(message.status)).count();
            // Every channel is reported with activation state STARTED, whereas a real adapter
            // engine can also report stopped channels. ChannelState turns to ERROR as soon as one
            // matching message is in systemError, and a successful resend of that message makes it
            // OK again.
            xml.append("<Channel><Party>").append(PiHttpStandIn.escape(id.path("PartyID").asString())).append("</Party><Service>")
                .append(PiHttpStandIn.escape(componentId)).append("</Service><ChannelName>").append(PiHttpStandIn.escape(id.path("ChannelID").asString()))
                .append("</ChannelName><ChannelID>").append(directory.objectId(channel.getKey()).toHexString()).append("</ChannelID><AdapterType>")
                .append(PiHttpStandIn.escape(channel.getValue().path("AdapterMetadata").path("Name").asString())).append("</AdapterType><Direction>")
                .append(sender ? "INBOUND" : "OUTBOUND").append("</Direction><ActivationState>STARTED</ActivationState><ChannelState>")
                .append(failed > 0 ? "ERROR" : "OK").append("</ChannelState><ShortLog>").append(processed.size()).append(" messages processed, ")
                .append(failed).append(" in error</ShortLog></Channel>");
        }
        Exchanges.sendXml(exchange, 200, xml.append("</Channels></ChannelStatusResult>").toString());
    }

    /**
     * The message overview servlet: without a component its components; without begin its
     * periods (the daily one and the last three months); else the messages received between begin
     * and end counted by sender, receiver, interface and status.
     */
    void messageOverview(HttpExchange exchange) throws IOException {
        Map<String, String> query = Exchanges.query(exchange);
        String requested = query.get("component");
        if (requested == null) {
            Exchanges.sendXml(exchange, 200, "<MessageStatisticsQueryResults><XIComponents><Component>is.00.pistandin</Component><Component>" + component
                + "</Component></XIComponents></MessageStatisticsQueryResults>");
            return;
        }
        if (!component.equals(requested)) {
            Exchanges.sendXml(exchange, 400, "<MessageStatisticsQueryResults><Result><Code>ERROR</Code><Text>Unknown component " + requested
                + "</Text></Result></MessageStatisticsQueryResults>");
            return;
        }
        String begin = query.get("begin");
        if (begin == null || begin.isEmpty()) {
            StringBuilder xml = new StringBuilder("<MessageStatisticsQueryResults><Periods><Period><Type>DAILY</Type><Interval><Begin>")
                .append(LocalDateTime.now().toLocalDate().atStartOfDay().format(OVERVIEW_TIME)).append("</Begin><End>")
                .append(LocalDateTime.now().toLocalDate().plusDays(1).atStartOfDay().format(OVERVIEW_TIME)).append("</End></Interval></Period><Period><Type>MONTHLY</Type>");
            for (int back = 2; back >= 0; back--) {
                YearMonth month = YearMonth.now().minusMonths(back);
                xml.append("<Interval><Begin>").append(month.atDay(1).atStartOfDay().format(OVERVIEW_TIME)).append("</Begin><End>")
                    .append(month.plusMonths(1).atDay(1).atStartOfDay().format(OVERVIEW_TIME)).append("</End></Interval>");
            }
            Exchanges.sendXml(exchange, 200, xml.append("</Period></Periods></MessageStatisticsQueryResults>").toString());
            return;
        }
        LocalDateTime from = LocalDateTime.parse(begin, OVERVIEW_TIME);
        LocalDateTime to = LocalDateTime.parse(query.get("end"), OVERVIEW_TIME);
        Map<List<String>, Map<String, Integer>> rows = new LinkedHashMap<>();
        messages.stream().filter(message -> !message.received.isBefore(from) && message.received.isBefore(to)).forEach(message -> rows
            .computeIfAbsent(List.of(message.senderParty, message.senderService, message.receiverParty, message.receiverService,
                message.interfaceName, message.interfaceNamespace), key -> new LinkedHashMap<>())
            .merge(message.status, 1, Integer::sum));
        StringBuilder xml = new StringBuilder("<MessageStatisticsQueryResults><Result><Code>OK</Code><Details>")
            .append(rows.size()).append(" rows</Details><Text>Query executed</Text></Result><Data><ColumnNames>");
        List.of("Sender Party", "Sender Component", "Receiver Party", "Receiver Component", "Interface", "Interface Namespace")
            .forEach(column -> xml.append("<Column>").append(column).append("</Column>"));
        STATUS_COLUMNS.values().forEach(column -> xml.append("<Column>").append(column).append("</Column>"));
        xml.append("</ColumnNames><DataRows>");
        rows.forEach((key, counts) -> {
            xml.append("<Row>");
            key.forEach(value -> xml.append("<Entry>").append(PiHttpStandIn.escape(value)).append("</Entry>"));
            STATUS_COLUMNS.keySet().forEach(status -> xml.append("<Entry>").append(counts.getOrDefault(status, 0)).append("</Entry>"));
            xml.append("</Row>");
        });
        Exchanges.sendXml(exchange, 200, xml.append("</DataRows></Data></MessageStatisticsQueryResults>").toString());
    }

    private String route(AdapterMessage message) {
        if (!directory.routes(message.senderParty, message.senderService, message.interfaceName, message.interfaceNamespace)) {
            return "systemError";
        }
        if (message.delivery == null) {
            message.delivery = new AdapterMessage(message.messageId, message.messageId + "\\INBOUND\\" + component + "\\" + message.qualityOfService + "\\0",
                message.senderParty, message.senderService, message.receiverParty, message.receiverService, message.interfaceName,
                message.interfaceNamespace, message.qualityOfService, LocalDateTime.now(), soapBody(message.payload));
            message.delivery.status = "success";
        }
        return "success";
    }

    private AdapterMessage byKey(String messageKey) {
        return messages.stream().flatMap(message -> message.delivery == null ? Stream.of(message) : Stream.of(message, message.delivery))
            .filter(message -> message.messageKey.equals(messageKey)).findFirst().orElse(null);
    }

    private static void appendData(StringBuilder list, AdapterMessage message) {
        list.append("<AdapterFrameworkData><messageID>").append(message.messageId).append("</messageID><messageKey>").append(PiHttpStandIn.escape(message.messageKey))
            .append("</messageKey><status>").append(message.status).append("</status><qualityOfService>").append(message.qualityOfService)
            .append("</qualityOfService><direction>").append(message.inbound() ? "INBOUND" : "OUTBOUND").append("</direction><interface><name>")
            .append(PiHttpStandIn.escape(message.interfaceName)).append("</name><namespace>").append(PiHttpStandIn.escape(message.interfaceNamespace))
            .append("</namespace></interface></AdapterFrameworkData>");
    }

    /**
     * The content of the SOAP body of the message; the message itself when it is no SOAP envelope.
     */
    private static String soapBody(String payload) {
        Matcher start = SOAP_BODY.matcher(payload);
        if (!start.find()) {
            return payload;
        }
        int end = payload.lastIndexOf("</" + (start.group(1) != null ? start.group(1) : "") + "Body>");
        return end < start.end() ? payload : payload.substring(start.end(), end).trim();
    }

    private static List<String> strings(JsonNode array) {
        List<String> values = new ArrayList<>();
        JsonNode strings = array.path("String");
        if (strings.isArray()) {
            strings.forEach(value -> values.add(value.asString()));
        } else if (strings.isValueNode()) {
            values.add(strings.asString());
        }
        return values;
    }

    static void sendSoap(HttpExchange exchange, String bodyContent) throws IOException {
        sendSoap(exchange, bodyContent, "");
    }

    private static void sendSoap(HttpExchange exchange, String bodyContent, String headerContent) throws IOException {
        Exchanges.send(exchange, 200, "text/xml; charset=utf-8", (SOAP_START + "<SOAP-ENV:Header>" + headerContent + "</SOAP-ENV:Header><SOAP-ENV:Body>"
            + bodyContent + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    static void sendFault(HttpExchange exchange, String text) throws IOException {
        Exchanges.send(exchange, 500, "text/xml; charset=utf-8", (SOAP_START + "<SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
            + PiHttpStandIn.escape(text) + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One adapter message: its id and key, header, quality of service, time of receipt, payload
     * and status, and once delivered its message to the receiver.
     */
    public static final class AdapterMessage {
        private final String messageId;
        private final String messageKey;
        private final String senderParty;
        private final String senderService;
        private final String receiverParty;
        private final String receiverService;
        private final String interfaceName;
        private final String interfaceNamespace;
        private final String qualityOfService;
        private final LocalDateTime received;
        private final String payload;
        private volatile String status;
        private volatile AdapterMessage delivery;

        private AdapterMessage(String messageId, String messageKey, String senderParty, String senderService, String receiverParty,
                               String receiverService, String interfaceName, String interfaceNamespace, String qualityOfService,
                               LocalDateTime received, String payload) {
            this.messageId = messageId;
            this.messageKey = messageKey;
            this.senderParty = senderParty;
            this.senderService = senderService;
            this.receiverParty = receiverParty;
            this.receiverService = receiverService;
            this.interfaceName = interfaceName;
            this.interfaceNamespace = interfaceNamespace;
            this.qualityOfService = qualityOfService;
            this.received = received;
            this.payload = payload;
        }

        public String messageId() {
            return messageId;
        }

        private boolean inbound() {
            return messageKey.contains("\\INBOUND\\");
        }
    }
}
