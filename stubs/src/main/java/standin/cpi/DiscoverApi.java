/*
 * Part of the SAP Cloud Integration tenant stand-in: the Discover catalogue of SAP's prebuilt
 * packages (/itspaces/odata/1.0/discover.svc) and copying one into the workspace.
 */
package standin.cpi;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.http.Exchanges;

import tools.jackson.databind.JsonNode;

/**
 * The catalogue is read from standin/cpi/discover.json. A copy becomes a configure-only workspace
 * package (Mode READ_ONLY) with the catalogue's integration flows and documents; the suffix is
 * added to the package's and the artifacts' ids when they exist already.
 */
final class DiscoverApi implements HttpHandler {

    private static final String ODATA = "/itspaces/odata/1.0/discover.svc/";
    private static final String WORKSPACE = "/itspaces/api/1.0/workspace";

    private final TenantState state;
    private final JsonNode catalogue;

    DiscoverApi(TenantState state) {
        this.state = state;
        try (InputStream in = DiscoverApi.class.getResourceAsStream("/standin/cpi/discover.json")) {
            catalogue = Exchanges.JSON.readTree(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Registers the catalogue and the copy at the tenant.
     */
    void register(CpiTenantStandIn tenant) {
        tenant.register(ODATA, this);
        tenant.register(WORKSPACE, this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Exchanges.query(exchange);
        if (path.equals(WORKSPACE) && "POST".equals(exchange.getRequestMethod()) && "copy".equals(query.get("action"))) {
            copy(exchange, query.get("srcId"), query.getOrDefault("suffix", ""));
        } else if (path.equals(ODATA + "ContentEntities.ContentPackages")) {
            List<Map<String, Object>> packages = new ArrayList<>();
            catalogue.forEach(node -> packages.add(packageEntity(node)));
            List<Map<String, Object>> selected = ODataQuery.filter(packages, query.get("$filter"));
            Map<String, Object> answer = new LinkedHashMap<>(ODataQuery.results(ODataQuery.select(selected, query)));
            if ("allpages".equals(query.get("$inlinecount"))) {
                answer.put("d", Map.of("results", ((Map<?, ?>) answer.get("d")).get("results"), "__count", String.valueOf(selected.size())));
            }
            Exchanges.sendJson(exchange, 200, answer);
        } else if (path.startsWith(ODATA + "ContentEntities.ContentPackages(") && path.endsWith("/Artifacts")) {
            JsonNode catalogued = find(RuntimeApi.key(path, "ContentEntities.ContentPackages"));
            if (catalogued == null) {
                RuntimeApi.notFound(exchange, "Discover package");
                return;
            }
            List<Map<String, Object>> artifacts = new ArrayList<>();
            catalogued.path("Artifacts").forEach(node -> {
                Map<String, Object> artifact = new LinkedHashMap<>();
                artifact.put("reg_id", node.path("Name").asString());
                artifact.put("Name", node.path("Name").asString());
                artifact.put("DisplayName", node.path("DisplayName").asString());
                artifact.put("Type", node.path("Type").asString());
                artifact.put("Version", node.path("Version").asString());
                artifacts.add(artifact);
            });
            Exchanges.sendJson(exchange, 200, ODataQuery.results(artifacts));
        } else {
            RuntimeApi.notFound(exchange, "resource " + path);
        }
    }

    private static Map<String, Object> packageEntity(JsonNode node) {
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("reg_id", node.path("TechnicalName").asString());
        for (String field : List.of("TechnicalName", "DisplayName", "ShortText", "Version", "Vendor")) {
            entity.put(field, node.path(field).asString());
        }
        entity.put("Mode", "READ_ONLY");
        return entity;
    }

    private JsonNode find(String technicalName) {
        for (JsonNode node : catalogue) {
            if (node.path("TechnicalName").asString().equals(technicalName)) {
                return node;
            }
        }
        return null;
    }

    private void copy(HttpExchange exchange, String sourceId, String suffix) throws IOException {
        JsonNode catalogued = find(sourceId);
        if (catalogued == null) {
            RuntimeApi.notFound(exchange, "Discover package " + sourceId);
            return;
        }
        String user = CpiTenantStandIn.user(exchange);
        synchronized (state) {
            TenantState.IntegrationPackage copy = new TenantState.IntegrationPackage();
            copy.id = state.packages.containsKey(sourceId) ? sourceId + suffix : sourceId;
            if (state.packages.containsKey(copy.id)) {
                Exchanges.sendText(exchange, 409, "Package " + copy.id + " exists already");
                return;
            }
            copy.name = catalogued.path("DisplayName").asString();
            copy.shortText = catalogued.path("ShortText").asString();
            copy.version = catalogued.path("Version").asString();
            copy.vendor = catalogued.path("Vendor").asString();
            copy.mode = "READ_ONLY";
            copy.modifiedBy = user;
            state.packages.put(copy.id, copy);
            for (JsonNode node : catalogued.path("Artifacts")) {
                TenantState.Artifact artifact = new TenantState.Artifact();
                String id = node.path("Name").asString();
                artifact.id = state.artifacts.containsKey(id) ? id + suffix : id;
                artifact.packageId = copy.id;
                artifact.type = node.path("Type").asString();
                artifact.name = node.path("DisplayName").asString();
                artifact.version = node.path("Version").asString();
                artifact.modifiedBy = user;
                if ("IFlow".equals(artifact.type)) {
                    Map<String, String> parameters = new LinkedHashMap<>();
                    node.path("Parameters").properties().forEach(parameter -> parameters.put(parameter.getKey(), parameter.getValue().asString()));
                    artifact.setContent(ArtifactBundle.integrationFlow(artifact.id, artifact.name, artifact.version, parameters,
                        node.path("UrlPath").isMissingNode() ? null : node.path("UrlPath").asString()), user, "copied from Discover");
                } else {
                    artifact.url = node.path("Url").asString();
                }
                state.artifacts.put(artifact.id, artifact);
            }
            Exchanges.sendJson(exchange, 201, Map.of("id", copy.id, "reg_id", copy.regId));
        }
    }
}
