/*
 * Part of the SAP Cloud Integration tenant stand-in: the Partner Directory (partners, string and
 * binary parameters, alternative partners) and the security material (user credentials, OAuth2
 * client credentials, secure parameters, keystore entries) of the public API (/api/v1).
 */
package standin.cpi;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.http.Exchanges;

import tools.jackson.databind.JsonNode;

/**
 * Keeps the entities of these entity sets by key as the requests create, change and delete them;
 * the partners are the Pids the parameters and alternative partners name. Passwords, secrets and
 * secure parameter values are kept but never answered. The keystore entries start from
 * standin/cpi/keystore.json.
 */
final class DirectoryAndSecurityApi implements HttpHandler {

    private static final String API = "/api/v1/";
    private static final List<String> ENTITY_SETS = List.of("Partners", "StringParameters", "BinaryParameters", "AlternativePartners",
        "UserCredentials", "OAuth2ClientCredentials", "SecureParameters", "KeystoreEntries");
    private static final Set<String> HIDDEN = Set.of("Password", "ClientSecret", "SecureParam");
    private static final Set<String> SECURITY_MATERIAL = Set.of("UserCredentials", "OAuth2ClientCredentials", "SecureParameters");

    private final Map<String, Map<String, Map<String, Object>>> entities = new TreeMap<>();

    DirectoryAndSecurityApi() {
        Map<String, Map<String, Object>> keystore = new LinkedHashMap<>();
        try (InputStream in = DirectoryAndSecurityApi.class.getResourceAsStream("/standin/cpi/keystore.json")) {
            for (JsonNode node : Exchanges.JSON.readTree(in)) {
                Map<String, Object> entry = new LinkedHashMap<>();
                node.properties().forEach(property -> entry.put(property.getKey(), property.getValue().asString()));
                entry.put("ValidNotAfter", Instant.parse(node.path("ValidNotAfter").asString()));
                entry.put("LastModifiedTime", Instant.parse(node.path("LastModifiedTime").asString()));
                keystore.put(node.path("Alias").asString(), entry);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        entities.put("KeystoreEntries", keystore);
    }

    /**
     * Registers the entity sets at the tenant.
     */
    void register(CpiTenantStandIn tenant) {
        ENTITY_SETS.forEach(entitySet -> tenant.register(API + entitySet, this));
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring(API.length());
        String entitySet = rest.split("\\(")[0];
        String method = exchange.getRequestMethod();
        Map<String, Map<String, Object>> byKey = entities.computeIfAbsent(entitySet, key -> new LinkedHashMap<>());
        // Every request to Partners gives the same answer, whatever key or method it carries: the
        // sorted list of all Pids named by stored entities, and a DELETE removes nothing. The
        // public Partner Directory API also reads and deletes single partners by their Pid.
        if (entitySet.equals("Partners")) {
            Set<String> pids = new TreeSet<>();
            entities.values().forEach(each -> each.values().forEach(entity -> {
                if (entity.get("Pid") != null) {
                    pids.add((String) entity.get("Pid"));
                }
            }));
            Exchanges.sendJson(exchange, 200, ODataQuery.results(pids.stream().map(pid -> Map.<String, Object>of("Pid", pid)).toList()));
        } else if (!rest.contains("(") && "POST".equals(method)) {
            Map<String, Object> entity = new LinkedHashMap<>();
            Exchanges.JSON.readTree(Exchanges.text(exchange)).properties().forEach(property -> entity.put(property.getKey(), property.getValue().asString()));
            String key = key(entitySet, entity);
            if (key == null || byKey.containsKey(key)) {
                Exchanges.sendText(exchange, key == null ? 400 : 409, entitySet + " entry " + key + " has no key or exists already");
                return;
            }
            stamp(entitySet, entity, CpiTenantStandIn.user(exchange), true);
            byKey.put(key, entity);
            Exchanges.sendJson(exchange, 201, ODataQuery.single(shown(entity)));
        } else if (!rest.contains("(")) {
            List<Map<String, Object>> shown = new ArrayList<>();
            byKey.values().forEach(entity -> shown.add(shown(entity)));
            Exchanges.sendJson(exchange, 200, ODataQuery.results(ODataQuery.select(shown, Exchanges.query(exchange))));
        } else {
            String key = key(entitySet, rest);
            Map<String, Object> entity = byKey.get(key);
            if (entity == null || "POST".equals(method)) {
                RuntimeApi.notFound(exchange, entitySet + " entry " + key);
            } else if ("DELETE".equals(method)) {
                byKey.remove(key);
                Exchanges.send(exchange, 200, null, null);
            } else if ("PUT".equals(method)) {
                Exchanges.JSON.readTree(Exchanges.text(exchange)).properties().forEach(property -> entity.put(property.getKey(), property.getValue().asString()));
                stamp(entitySet, entity, CpiTenantStandIn.user(exchange), false);
                Exchanges.send(exchange, 202, null, null);
            } else {
                Exchanges.sendJson(exchange, 200, ODataQuery.single(shown(entity)));
            }
        }
    }

    private static Map<String, Object> shown(Map<String, Object> entity) {
        Map<String, Object> shown = new LinkedHashMap<>(entity);
        shown.keySet().removeAll(HIDDEN);
        return shown;
    }

    private static void stamp(String entitySet, Map<String, Object> entity, String user, boolean created) {
        Instant now = Instant.now();
        if (SECURITY_MATERIAL.contains(entitySet)) {
            entity.put("DeployedBy", user);
            entity.put("DeployedOn", now);
            entity.put("Status", "DEPLOYED");
        } else {
            entity.put("LastModifiedBy", user);
            entity.put("LastModifiedTime", now);
            if (created) {
                entity.put("CreatedBy", user);
                entity.put("CreatedTime", now);
            }
        }
    }

    /**
     * The key of a new entity from its fields.
     */
    private static String key(String entitySet, Map<String, Object> entity) {
        return switch (entitySet) {
            case "StringParameters", "BinaryParameters" -> entity.get("Pid") == null || entity.get("Id") == null ? null : entity.get("Pid") + "|" + entity.get("Id");
            case "AlternativePartners" -> entity.get("Agency") == null || entity.get("Scheme") == null || entity.get("Id") == null ? null
                : entity.get("Agency") + "|" + entity.get("Scheme") + "|" + entity.get("Id");
            case "KeystoreEntries" -> (String) entity.get("Alias");
            default -> (String) entity.get("Name");
        };
    }

    /**
     * The key of the entity a path names, in the form key(entitySet, entity) gives.
     */
    private static String key(String entitySet, String path) {
        Map<String, String> keys = RuntimeApi.namedKeys(path);
        return switch (entitySet) {
            case "StringParameters", "BinaryParameters" -> keys.get("Pid") + "|" + keys.get("Id");
            case "AlternativePartners" -> unhex(keys.get("Hexagency")) + "|" + unhex(keys.get("Hexscheme")) + "|" + unhex(keys.get("Hexid"));
            default -> RuntimeApi.key(path, entitySet);
        };
    }

    private static String unhex(String hex) {
        return hex == null ? null : new String(HexFormat.of().parseHex(hex), StandardCharsets.UTF_8);
    }
}
