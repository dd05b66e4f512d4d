/*
 * Plain stand-in of the SAP API Management APIs an agent calls with basic authentication on the
 * tenant's host (/apiportal/api/1.0/Management.svc and Transport.svc), served by the tenant
 * stand-in of standin.cpi.
 */
package standin.apim;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import tools.jackson.databind.JsonNode;

import standin.http.Exchanges;

/**
 * API proxies kept as the zips imported (the proxy's name, title and version read from its
 * APIProxy/&lt;name&gt;.xml), listed, downloaded by name and deleted; key value maps with their
 * entries created, read, updated (an entry posted again) and deleted. What is missing answers 404.
 */
public final class ApiManagementStandIn implements HttpHandler {

    public static final String PREFIX = "/apiportal/api/1.0";

    private static final Pattern KEY = Pattern.compile("\\('(.*)'\\)");
    private static final Pattern VALUE_KEY = Pattern.compile("\\(name='(.*)',map_name='(.*)'\\)");
    private static final Pattern MAIN_FILE = Pattern.compile("APIProxy/([^/]+)\\.xml");

    private final Map<String, ApiProxy> apiProxies = new LinkedHashMap<>();
    private final Map<String, KeyValueMap> keyValueMaps = new LinkedHashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        if (path.equals("/Transport.svc/APIProxies")) {
            if ("POST".equals(method)) {
                importApiProxy(exchange);
            } else {
                ApiProxy apiProxy = apiProxies.get(Exchanges.query(exchange).getOrDefault("name", ""));
                if (apiProxy == null) {
                    notFound(exchange, "API proxy " + Exchanges.query(exchange).get("name"));
                    return;
                }
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + apiProxy.name + ".zip\"");
                Exchanges.send(exchange, 200, "application/zip", apiProxy.archive);
            }
        } else if (path.startsWith("/Management.svc/APIProxies")) {
            apiProxies(exchange, path.substring("/Management.svc/APIProxies".length()), method);
        } else if (path.startsWith("/Management.svc/KeyMapEntryValues")) {
            keyMapEntryValues(exchange, path.substring("/Management.svc/KeyMapEntryValues".length()), method);
        } else if (path.startsWith("/Management.svc/KeyMapEntries")) {
            keyMapEntries(exchange, path.substring("/Management.svc/KeyMapEntries".length()), method);
        } else {
            notFound(exchange, path);
        }
    }

    /**
     * Keeps the zip under the name of its APIProxy/&lt;name&gt;.xml, replacing a proxy of that name.
     */
    private void importApiProxy(HttpExchange exchange) throws IOException {
        byte[] archive = Exchanges.body(exchange);
        String mainFile = null;
        String fileName = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null && mainFile == null; entry = zip.getNextEntry()) {
                Matcher matcher = MAIN_FILE.matcher(entry.getName());
                if (matcher.matches()) {
                    fileName = matcher.group(1);
                    mainFile = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        if (mainFile == null) {
            Exchanges.sendText(exchange, 400, "The archive holds no APIProxy/<name>.xml");
            return;
        }
        String name = element(mainFile, "name", fileName);
        apiProxies.put(name, new ApiProxy(name, element(mainFile, "title", name), element(mainFile, "version", "1"),
            element(mainFile, "state", null), user(exchange), Instant.now().toEpochMilli(), archive));
        Exchanges.sendText(exchange, 200, "API proxy " + name + " imported");
    }

    private void apiProxies(HttpExchange exchange, String rest, String method) throws IOException {
        // Query options such as $filter, $top or $orderby are not read here, so every kept proxy
        // is listed in import order; the public API Management OData service applies them to the
        // list.
        if (rest.isEmpty() && "GET".equals(method)) {
            List<Map<String, Object>> results = new ArrayList<>();
            apiProxies.values().forEach(apiProxy -> results.add(apiProxy.metadata()));
            sendResults(exchange, results);
            return;
        }
        Matcher key = KEY.matcher(rest);
        String name = key.matches() ? unquote(key.group(1)) : null;
        if (name == null || !apiProxies.containsKey(name)) {
            notFound(exchange, "API proxy " + name);
        } else if ("DELETE".equals(method)) {
            apiProxies.remove(name);
            Exchanges.send(exchange, 204, null, null);
        } else {
            // A single proxy answers only the six fields of metadata(), the same as in the list;
            // the public APIProxies entity carries further properties, such as its description and
            // its creation data, which this stub never returns.
            Exchanges.sendJson(exchange, 200, Map.of("d", apiProxies.get(name).metadata()));
        }
    }

    private void keyMapEntries(HttpExchange exchange, String rest, String method) throws IOException {
        if (rest.isEmpty()) {
            if ("POST".equals(method)) {
                JsonNode body = Exchanges.JSON.readTree(Exchanges.body(exchange));
                String name = body.path("name").asString("");
                if (name.isBlank() || keyValueMaps.containsKey(name)) {
                    Exchanges.sendJson(exchange, name.isBlank() ? 400 : 409, error(name.isBlank() ? "A key value map needs a name" : "Key value map " + name + " exists"));
                    return;
                }
                KeyValueMap map = new KeyValueMap(name, body.path("scope").asString("ENV"), body.path("encrypted").asBoolean(), new LinkedHashMap<>());
                body.path("keyMapEntryValues").values().forEach(value -> map.values.put(value.path("name").asString(), value.path("value").asString("")));
                keyValueMaps.put(name, map);
                Exchanges.sendJson(exchange, 201, Map.of("d", map.entity()));
            } else {
                // As with the proxies, query options are ignored: every map is listed with all its
                // entries expanded, whatever $filter, $top or $expand the request carries.
                List<Map<String, Object>> results = new ArrayList<>();
                keyValueMaps.values().forEach(map -> results.add(map.entity()));
                sendResults(exchange, results);
            }
            return;
        }
        Matcher key = KEY.matcher(rest.replaceAll("/keyMapEntryValues$", ""));
        KeyValueMap map = key.matches() ? keyValueMaps.get(unquote(key.group(1))) : null;
        if (map == null) {
            notFound(exchange, "Key value map " + (key.matches() ? unquote(key.group(1)) : rest));
        } else if ("DELETE".equals(method)) {
            keyValueMaps.remove(map.name);
            Exchanges.send(exchange, 204, null, null);
        } else if (rest.endsWith("/keyMapEntryValues")) {
            sendResults(exchange, map.valueEntities());
        } else {
            Exchanges.sendJson(exchange, 200, Map.of("d", map.entity()));
        }
    }

    private void keyMapEntryValues(HttpExchange exchange, String rest, String method) throws IOException {
        if (rest.isEmpty() && "POST".equals(method)) {
            JsonNode body = Exchanges.JSON.readTree(Exchanges.body(exchange));
            KeyValueMap map = keyValueMaps.get(body.path("map_name").asString(""));
            if (map == null) {
                notFound(exchange, "Key value map " + body.path("map_name").asString(""));
                return;
            }
            map.values.put(body.path("name").asString(), body.path("value").asString(""));
            Exchanges.sendJson(exchange, 201, Map.of("d", Map.of("map_name", map.name, "name", body.path("name").asString(), "value", body.path("value").asString(""))));
            return;
        }
        Matcher key = VALUE_KEY.matcher(rest);
        KeyValueMap map = key.matches() ? keyValueMaps.get(unquote(key.group(2))) : null;
        String name = key.matches() ? unquote(key.group(1)) : null;
        if (map == null || !map.values.containsKey(name)) {
            notFound(exchange, "Key value map entry " + rest);
        } else if ("DELETE".equals(method)) {
            map.values.remove(name);
            Exchanges.send(exchange, 204, null, null);
        } else {
            Exchanges.sendJson(exchange, 200, Map.of("d", Map.of("map_name", map.name, "name", name, "value", map.values.get(name))));
        }
    }

    private static void sendResults(HttpExchange exchange, List<Map<String, Object>> results) throws IOException {
        Exchanges.sendJson(exchange, 200, Map.of("d", Map.of("results", results)));
    }

    private static void notFound(HttpExchange exchange, String what) throws IOException {
        Exchanges.sendJson(exchange, 404, error(what + " not found"));
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", Map.of("code", "Not Found", "message", Map.of("lang", "en", "value", message)));
    }

    /**
     * An OData key value: doubled quotes stand for one.
     */
    private static String unquote(String value) {
        return value.replace("''", "'");
    }

    private static String element(String xml, String name, String fallback) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : fallback;
    }

    /**
     * The user of the basic authentication, who is recorded as the one changing a proxy.
     */
    private static String user(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
        return credentials.substring(0, Math.max(credentials.indexOf(':'), 0));
    }

    /**
     * An imported API proxy: its archive and what the list shows of it.
     */
    private record ApiProxy(String name, String title, String version, String state, String changedBy, long changedAt, byte[] archive) {

        Map<String, Object> metadata() {
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("name", name);
            metadata.put("title", title);
            metadata.put("version", version);
            metadata.put("state", state);
            metadata.put("changed_by", changedBy);
            metadata.put("life_cycle_changed_at", "/Date(" + changedAt + ")/");
            return metadata;
        }
    }

    /**
     * A key value map with its entries by name.
     */
    private record KeyValueMap(String name, String scope, boolean encrypted, Map<String, String> values) {

        Map<String, Object> entity() {
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("name", name);
            entity.put("scope", scope);
            entity.put("encrypted", encrypted);
            entity.put("keyMapEntryValues", Map.of("results", valueEntities()));
            return entity;
        }

        List<Map<String, Object>> valueEntities() {
            List<Map<String, Object>> entities = new ArrayList<>();
            values.forEach((valueName, value) -> entities.add(Map.of("map_name", name, "name", valueName, "value", value)));
            return entities;
        }
    }
}
