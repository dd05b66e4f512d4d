/*
 * Plain stand-in of the OData service of the PI/PO Integration Test tool (PIT,
 * /pitodata/PitOData.svc/v1): comparators, test cases and test data sets kept as they are created,
 * replaced and patched, and the extractor jobs started on data sets.
 */
package standin.pi;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

import standin.http.Exchanges;

/**
 * The PIT records by entity set and key. A record's binds to comparators, test cases or data
 * sets must name stored records.
 */
final class PitODataService {

    private static final Pattern RESOURCE = Pattern.compile("^(\\w+)(?:\\((.*)\\))?(?:/(.+))?$");
    private static final Map<String, String> KEYS = Map.of("Comparators", "comparator_name", "TestCases", "name", "TestDataSets", "dataset_id");

    private final Map<String, Map<String, ObjectNode>> records = new LinkedHashMap<>();

    synchronized void handle(HttpExchange exchange, String resource) throws IOException {
        Matcher matcher = RESOURCE.matcher(resource);
        String set = matcher.matches() ? matcher.group(1) : "";
        if (!KEYS.containsKey(set)) {
            error(exchange, 404, "Resource " + resource + " not found");
            return;
        }
        Map<String, ObjectNode> stored = records.computeIfAbsent(set, name -> new LinkedHashMap<>());
        String key = matcher.group(2) == null ? null : keyValue(matcher.group(2));
        ObjectNode record = key == null ? null : stored.get(key);
        String method = exchange.getRequestMethod();
        if (key != null && record == null) {
            error(exchange, 404, set + "(" + matcher.group(2) + ") not found");
        } else if ("GET".equals(method) && record != null) {
            Exchanges.sendJson(exchange, 200, record);
        } else if ("POST".equals(method) && matcher.group(3) != null && matcher.group(3).endsWith("CreateExtractorJob") && set.equals("TestDataSets")) {
            ObjectNode job = Exchanges.JSON.createObjectNode().put("job_id", UUID.randomUUID().toString()).put("status", "SCHEDULED")
                .put("message_keys", record.path("message_keys").size());
            record.withArray("ExtractorJobs").add(job);
            Exchanges.sendJson(exchange, 200, job);
        } else if ("POST".equals(method) && key == null) {
            ObjectNode created = (ObjectNode) Exchanges.JSON.readTree(Exchanges.text(exchange));
            String newKey = created.path(KEYS.get(set)).asString("");
            String unbound = unbound(created);
            if (newKey.isBlank() || stored.containsKey(newKey) || unbound != null) {
                error(exchange, newKey.isBlank() || unbound != null ? 400 : 409,
                    unbound != null ? unbound + " does not exist" : set + " needs a new " + KEYS.get(set));
                return;
            }
            stored.put(newKey, created);
            Exchanges.sendJson(exchange, 201, created);
        } else if (("PUT".equals(method) || "PATCH".equals(method)) && record != null && matcher.group(3) == null) {
            ObjectNode changes = (ObjectNode) Exchanges.JSON.readTree(Exchanges.text(exchange));
            String unbound = unbound(changes);
            if (unbound != null) {
                error(exchange, 400, unbound + " does not exist");
                return;
            }
            if ("PUT".equals(method)) {
                stored.put(key, changes);
            } else {
                // a patch adds its binds of collections to the record's and sets the other values
                for (String name : changes.propertyNames()) {
                    if (name.endsWith("@odata.bind") && changes.path(name).isArray() && record.path(name).isArray()) {
                        ArrayNode binds = (ArrayNode) record.path(name);
                        changes.path(name).forEach(bind -> {
                            if (!binds.toString().contains(bind.toString())) {
                                binds.add(bind);
                            }
                        });
                    } else {
                        record.set(name, changes.path(name));
                    }
                }
            }
            Exchanges.send(exchange, 204, null, null);
        } else {
            error(exchange, 405, method + " is not supported on " + resource);
        }
    }

    /**
     * The first bind of the record to a comparator, test case or data set that is not stored,
     * or null.
     */
    private String unbound(JsonNode record) {
        for (String name : record.propertyNames()) {
            if (!name.endsWith("@odata.bind")) {
                continue;
            }
            JsonNode value = record.path(name);
            for (JsonNode bind : value.isArray() ? value.values() : List.of(value)) {
                Matcher matcher = RESOURCE.matcher(bind.asString());
                if (matcher.matches() && KEYS.containsKey(matcher.group(1)) && matcher.group(2) != null
                    && !records.getOrDefault(matcher.group(1), Map.of()).containsKey(keyValue(matcher.group(2)))) {
                    return bind.asString();
                }
            }
        }
        return null;
    }

    /**
     * The value of a single key predicate, e.g. name='Orders' gives Orders.
     */
    private static String keyValue(String predicate) {
        int start = predicate.indexOf('\'');
        return start < 0 ? predicate : predicate.substring(start + 1, predicate.lastIndexOf('\'')).replace("''", "'");
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        Exchanges.sendJson(exchange, status, Map.of("error", Map.of("code", String.valueOf(status), "message", message)));
    }
}
