/*
 * Plain stand-in of the web services of an SAP PI/PO system (the Integration Directory API, the
 * adapter engine's SOAP adapter, message monitor, channel administration and message overview, the
 * BPM process repository, the ESR simple query, the PIT OData service and the /dir and /rep start
 * pages): the real system is a host that can't be had here. One HTTP server on 127.0.0.1 serves
 * them with basic authentication of the users of its PiStandInSystem, which is the same system the
 * object access EJB stand-ins reach at 127.0.0.1:port: in this JVM directly, from another process
 * through /objectaccess.
 */
package standin.pi;

import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.guid.GUID;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.AuthenticationException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.JsonNode;

import standin.http.Exchanges;

/**
 * The PI system stand-in over HTTP: dispatches the paths the program's PI/PO clients call to the
 * parts that keep their state (directory, adapter engine, PIT) and answers the start pages, the
 * BPM process repository and the simple query from the data file standin/pi/system.json (its
 * repository objects are those of the object access EJB's repository registry).
 */
public final class PiHttpStandIn {

    private static final String DATA_FILE = "/standin/pi/system.json";
    /**
     * The object types of the simple query by their name in its form.
     */
    private static final Map<String, XiTypeId> QUERY_TYPES = Map.ofEntries(
        Map.entry("ifmcontobj", XiTypeId.CONTEXT_OBJECT),
        Map.entry("ifmtypedef", XiTypeId.DATA_TYPE),
        Map.entry("ifmtypeenh", XiTypeId.DT_ENHANCEMENT),
        Map.entry("ifmextdef", XiTypeId.EXTERNAL_DEFINITION),
        Map.entry("ifmfolder", XiTypeId.FOLDER),
        Map.entry("FUNC_LIB", XiTypeId.FUNCTION_LIBRARY),
        Map.entry("rfc", XiTypeId.CLASSIC_FUNCTION),
        Map.entry("idoc", XiTypeId.CLASSIC_IDOC),
        Map.entry("TRAFO_JAR", XiTypeId.TRANSFORMATION_JAR),
        Map.entry("MAPPING_TEMPLATE", XiTypeId.MAPPING_TEMPLATE),
        Map.entry("XI_TRAFO", XiTypeId.XI_TRANSFORMATION),
        Map.entry("MAPPING", XiTypeId.MAPPING),
        Map.entry("ifmmessif", XiTypeId.SERVICE_INTERFACE),
        Map.entry("ifmmessage", XiTypeId.MESSAGE_TYPE)
    );

    private final HttpServer server;
    private final PiStandInSystem system;
    private final JsonNode data;
    private final DirectoryServices directory;
    private final AdapterEngine adapterEngine;
    private final PitODataService pit = new PitODataService();
    private final List<RepositoryObject> repositoryObjects = new ArrayList<>();

    private PiHttpStandIn(int port) throws IOException {
        try (InputStream in = PiHttpStandIn.class.getResourceAsStream(DATA_FILE)) {
            data = Exchanges.JSON.readTree(in);
        }
        server = Exchanges.startServer(port, this::handle);
        system = PiStandInSystem.start("127.0.0.1", port());
        data.path("users").forEach(user -> system.addUser(user.path("name").asString(), user.path("password").asString(),
            PiStandInSystem.DIRECTORY_APPLICATION, PiStandInSystem.REPOSITORY_APPLICATION));
        directory = new DirectoryServices(system.directory(), data.path("directory"));
        adapterEngine = new AdapterEngine(directory, data.path("adapterEngine").asString());
        data.path("repository").forEach(object -> {
            String type = object.path("type").asString();
            String swcv = object.path("softwareComponentVersion").asString();
            UUID uuid = UUID.nameUUIDFromBytes(String.join("|", type, object.path("name").asString(), object.path("namespace").asString(), swcv)
                .getBytes(StandardCharsets.UTF_8));
            XiKey key = new XiKey(new GUID(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array()),
                QUERY_TYPES.get(type));
            system.repository().put(key, object.path("content").asString());
            repositoryObjects.add(new RepositoryObject(type, key, object.path("name").asString(), object.path("namespace").asString(), swcv,
                object.path("modifiedBy").asString(), Instant.now()));
        });
    }

    /**
     * Starts the system on 127.0.0.1:port (0: a free port).
     */
    public static PiHttpStandIn start(int port) throws IOException {
        return new PiHttpStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Stops the HTTP server and the system behind the object access EJB.
     */
    public void stop() {
        server.stop(0);
        system.stop();
    }

    /**
     * The system behind the object access EJB, with the registries it reads.
     */
    public PiStandInSystem system() {
        return system;
    }

    /**
     * The adapter engine, whose messages the SOAP adapter received.
     */
    public AdapterEngine adapterEngine() {
        return adapterEngine;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String user = logon(exchange);
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SAP NetWeaver\"");
            Exchanges.sendText(exchange, 401, "Unauthorized");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/dir/start/index.jsp") || path.equals("/rep/start/index.jsp")) {
            String title = path.startsWith("/dir") ? "Integration Directory" : "Enterprise Services Repository";
            Exchanges.send(exchange, 200, "text/html", ("<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Logged on as " + user + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("InImplBean") && path.contains("InService/")) {
            directory.handle(exchange, path.substring(1, path.indexOf("InService/")), user);
        } else if (path.equals("/XISOAPAdapter/MessageServlet")) {
            adapterEngine.receive(exchange);
        } else if (path.equals("/AdapterMessageMonitoring/basic")) {
            adapterEngine.monitor(exchange);
        } else if (path.equals("/AdapterFramework/ChannelAdminServlet")) {
            adapterEngine.channelStatus(exchange);
        } else if (path.equals("/mdt/messageoverviewqueryservlet")) {
            adapterEngine.messageOverview(exchange);
        } else if (path.startsWith("/pitodata/PitOData.svc/v1/")) {
            pit.handle(exchange, path.substring("/pitodata/PitOData.svc/v1/".length()));
        } else if (path.equals("/BPMProcessRepositoryService/ProcessRepository")) {
            processRepository(exchange);
        } else if (path.equals("/rep/support/SimpleQuery")) {
            simpleQuery(exchange);
        } else if (path.equals(RemoteObjectAccess.PATH)) {
            objectAccess(exchange, user);
        } else {
            Exchanges.sendText(exchange, 404, "No resource at " + path);
        }
    }

    /**
     * getActiveProcesses lists the processes of the data file, getProcessDetails gives the
     * automated activities of the process of an active version id.
     */
    private void processRepository(HttpExchange exchange) throws IOException {
        JsonNode body = Exchanges.XML.readTree(Exchanges.text(exchange)).path("Body");
        StringBuilder answer = new StringBuilder();
        if (body.has("getActiveProcesses")) {
            answer.append("<bpm:getActiveProcessesResponse xmlns:bpm=\"http://sap.com/bpm/processrepository\">");
            data.path("processes").forEach(process -> answer.append("<return><name>").append(escape(process.path("name").asString()))
                .append("</name><activeVersionId>").append(process.path("activeVersionId").asString()).append("</activeVersionId></return>"));
            answer.append("</bpm:getActiveProcessesResponse>");
        } else if (body.has("getProcessDetails")) {
            String versionId = body.path("getProcessDetails").path("activeVersionId").asString();
            JsonNode process = null;
            for (JsonNode candidate : data.path("processes")) {
                process = candidate.path("activeVersionId").asString().equals(versionId) ? candidate : process;
            }
            if (process == null) {
                AdapterEngine.sendFault(exchange, "No active process version " + versionId);
                return;
            }
            answer.append("<bpm:getProcessDetailsResponse xmlns:bpm=\"http://sap.com/bpm/processrepository\"><return><name>")
                .append(escape(process.path("name").asString())).append("</name>");
            process.path("automatedActivities").forEach(activity -> answer.append("<automatedActivities><name>")
                .append(escape(activity.path("name").asString())).append("</name><serviceInterfaceName>")
                .append(escape(activity.path("serviceInterfaceName").asString())).append("</serviceInterfaceName><serviceInterfaceNamespace>")
                .append(escape(activity.path("serviceInterfaceNamespace").asString())).append("</serviceInterfaceNamespace></automatedActivities>"));
            answer.append("</return></bpm:getProcessDetailsResponse>");
        } else {
            AdapterEngine.sendFault(exchange, "Unknown operation of the process repository");
            return;
        }
        AdapterEngine.sendSoap(exchange, answer.toString());
    }

    /**
     * A workspace query (types=workspace) answers the software component versions of the data
     * file as an HTML table of the asked result columns; a query of an object type the objects of
     * the repository of that type (with their active version and last change).
     */
    private void simpleQuery(HttpExchange exchange) throws IOException {
        String form = Exchanges.text(exchange);
        String type = Exchanges.form(form).getOrDefault("types", "");
        if (!type.equals("workspace")) {
            queryObjects(exchange, type, form);
            return;
        }
        boolean withId = form.contains("result=RA_WORKSPACE_ID");
        boolean withName = form.contains("result=WS_NAME");
        StringBuilder html = new StringBuilder("<html><body><table><tr>")
            .append(withId ? "<th>RA_WORKSPACE_ID</th>" : "").append(withName ? "<th>WS_NAME</th>" : "").append("</tr>");
        data.path("softwareComponentVersions").forEach(swcv -> html.append("<tr>")
            .append(withId ? "<td>" + swcv.path("id").asString() + "</td>" : "")
            .append(withName ? "<td>" + escape(swcv.path("name").asString()) + "</td>" : "").append("</tr>"));
        Exchanges.send(exchange, 200, "text/html", html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void queryObjects(HttpExchange exchange, String type, String form) throws IOException {
        List<String> columns = new ArrayList<>();
        for (String parameter : form.split("&")) {
            if (parameter.startsWith("result=")) {
                columns.add(URLDecoder.decode(parameter.substring("result=".length()), StandardCharsets.UTF_8));
            }
        }
        StringBuilder rows = new StringBuilder();
        for (RepositoryObject object : repositoryObjects) {
            if (!object.type().equals(type)) {
                continue;
            }
            Map<String, String> values = new LinkedHashMap<>();
            values.put("OBJECTID", object.key().objectId().toHexString());
            try {
                values.put("VERSIONID", system.repository().read(new XiReference(object.key(), null)).reference().versionId().toHexString());
            } catch (ObjectAccessException ex) {
                continue;
            }
            values.put("NAME", object.name());
            values.put("NAMESPACE", object.namespace());
            values.put("RA_WORKSPACE_ID", object.softwareComponentVersion());
            values.put("WS_NAME", "");
            data.path("softwareComponentVersions").forEach(swcv -> {
                if (swcv.path("id").asString().equals(object.softwareComponentVersion())) {
                    values.put("WS_NAME", swcv.path("name").asString());
                }
            });
            values.put("MODIFYUSER", object.modifiedBy());
            values.put("MODIFYDATE", object.modified().toString());
            rows.append("<tr>");
            columns.forEach(column -> rows.append("<td>").append(escape(values.getOrDefault(column, ""))).append("</td>"));
            rows.append("</tr>");
        }
        if (rows.isEmpty()) {
            Exchanges.send(exchange, 200, "text/html", "<html><body><p>No objects found</p></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><table><tr>");
        columns.forEach(column -> html.append("<th>").append(column).append("</th>"));
        html.append("</tr>").append(rows).append("</table></body></html>");
        Exchanges.send(exchange, 200, "text/html", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The object access calls of EJB stand-ins in another process (RemoteObjectAccess) on the
     * registries of this system: 403 when the user may not use the registry, 409 with the
     * message and details of an ObjectAccessException.
     */
    private void objectAccess(HttpExchange exchange, String user) throws IOException {
        JsonNode request = Exchanges.JSON.readTree(Exchanges.text(exchange));
        String application = request.path("application").asString("");
        XiObjectStore store = system.registry(application);
        if (store == null || !system.mayUse(user, application)) {
            Exchanges.sendJson(exchange, 403, Map.of("message", user + " may not use " + application));
            return;
        }
        String operation = request.path("operation").asString("");
        if (operation.equals("open")) {
            Exchanges.sendJson(exchange, 200, Map.of("application", application));
            return;
        }
        try {
            XiReference reference = new XiReference(new XiKey(guid(request.path("objectId")), XiTypeId.valueOf(request.path("typeId").asString())),
                guid(request.path("versionId")));
            List<String> warnings = new ArrayList<>();
            XiObject object = switch (operation) {
                case "getXiKey" -> new XiObject(new XiReference(store.key(reference.key().objectId(), reference.key().typeId()), null), null);
                case "read" -> store.read(reference);
                case "edit" -> store.edit(reference, user, warnings);
                case "update" -> store.update(new XiObject(reference, request.path("content").asString()), guid(request.path("changelistId")), user);
                default -> throw new ObjectAccessException("Unknown operation " + operation, List.of());
            };
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("objectId", object.reference().key().objectId().toHexString());
            answer.put("typeId", object.reference().key().typeId().name());
            answer.put("versionId", object.reference().versionId() == null ? null : object.reference().versionId().toHexString());
            answer.put("content", object.content());
            answer.put("warnings", warnings);
            Exchanges.sendJson(exchange, 200, answer);
        } catch (ObjectAccessException ex) {
            Exchanges.sendJson(exchange, 409, Map.of("message", ex.getMessage(), "details", ex.getNestedInformation()));
        }
    }

    private static GUID guid(JsonNode hex) {
        return hex.isNull() || hex.isMissingNode() || hex.asString().isBlank() ? null : GUID.parseHexGUID(hex.asString());
    }

    /**
     * The name of a user of the system whose basic authentication matches, else null.
     */
    private String logon(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        try {
            system.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
            return decoded.substring(0, colon);
        } catch (AuthenticationException ex) {
            return null;
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * An object of the repository of the data file: its simple query type, key, name, namespace,
     * software component version id and last change.
     */
    private record RepositoryObject(String type, XiKey key, String name, String namespace, String softwareComponentVersion,
                                    String modifiedBy, Instant modified) {
    }
}
