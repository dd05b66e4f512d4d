/*
 * Plain stand-in of the SAP API Business Hub an API Business Hub agent reads: the favourites
 * (/api/1.0/favourites) and the catalog service of their content packages and APIs
 * (/odata/1.0/catalog.svc), served by the tenant stand-in of standin.cpi.
 */
package standin.apihub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

import standin.http.Exchanges;

/**
 * The favourites of standin/apihub/favourites.json as an OData collection (d.results), each with
 * its content packages when they are expanded ($expand=contentpackages); the APIs of the packages
 * (standin/apihub/catalog.json) with their content, as the catalog service lists and gives them.
 * A package is known when a favourite holds it; what is missing answers 404.
 */
public final class ApiHubStandIn implements HttpHandler {

    public static final String PREFIX = "/api/1.0/favourites";
    public static final String CATALOG_PREFIX = "/odata/1.0/catalog.svc";

    private static final Pattern PACKAGE = Pattern.compile("/ContentEntities\\.ContentPackages\\('(.*)'\\)(/Artifacts)?");
    private static final Pattern ARTIFACT = Pattern.compile("/Artifacts\\(Name='(.*)',Type='(.*)'\\)");
    private static final Pattern API_CONTENT = Pattern.compile("/APIContent\\.APIs\\('(.*)'\\)/\\$value");

    private final List<ObjectNode> favourites = new ArrayList<>();
    private final Map<String, List<ObjectNode>> apisByPackage = new LinkedHashMap<>();

    /**
     * The hub holding the favourites and the catalogue of the data files.
     */
    public ApiHubStandIn() throws IOException {
        try (InputStream in = ApiHubStandIn.class.getResourceAsStream("/standin/apihub/favourites.json")) {
            Exchanges.JSON.readTree(in).values().forEach(favourite -> favourites.add((ObjectNode) favourite));
        }
        try (InputStream in = ApiHubStandIn.class.getResourceAsStream("/standin/apihub/catalog.json")) {
            Exchanges.JSON.readTree(in).properties().forEach(contentPackage -> {
                List<ObjectNode> apis = new ArrayList<>();
                contentPackage.getValue().values().forEach(api -> apis.add((ObjectNode) api));
                apisByPackage.put(contentPackage.getKey(), apis);
            });
        }
    }

    /**
     * The provider of a package publishes an API: a new version of the API of that name in the
     * package (or a new API) with the given content.
     */
    public synchronized void publishApi(String packageName, String apiName, String version, String content) {
        List<ObjectNode> apis = apisByPackage.computeIfAbsent(packageName, key -> new ArrayList<>());
        ObjectNode api = apis.stream().filter(each -> apiName.equals(each.path("Name").asString())).findFirst().orElseGet(() -> {
            ObjectNode added = Exchanges.JSON.createObjectNode().put("Name", apiName).put("DisplayName", apiName).put("Type", "API");
            apis.add(added);
            return added;
        });
        api.put("Version", version).put("Content", content);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            Exchanges.sendText(exchange, 405, "The hub is read only");
        } else if (path.startsWith(CATALOG_PREFIX)) {
            catalog(exchange, path.substring(CATALOG_PREFIX.length()));
        } else if (path.length() > PREFIX.length() + 1) {
            Exchanges.sendText(exchange, 404, "No resource at " + path);
        } else {
            boolean expanded = Exchanges.query(exchange).getOrDefault("$expand", "").startsWith("contentpackages");
            List<ObjectNode> results = new ArrayList<>();
            for (ObjectNode favourite : favourites) {
                ObjectNode result = favourite.deepCopy();
                JsonNode contentPackages = result.remove("contentpackages");
                if (expanded) {
                    result.putObject("contentpackages").set("results", contentPackages);
                }
                results.add(result);
            }
            Exchanges.sendJson(exchange, 200, Map.of("d", Map.of("results", results)));
        }
    }

    private void catalog(HttpExchange exchange, String rest) throws IOException {
        Matcher packageKey = PACKAGE.matcher(rest);
        Matcher artifactKey = ARTIFACT.matcher(rest);
        Matcher apiContent = API_CONTENT.matcher(rest);
        if (packageKey.matches() && contentPackage(packageKey.group(1)) != null) {
            JsonNode contentPackage = contentPackage(packageKey.group(1));
            if (packageKey.group(2) == null) {
                Exchanges.sendXml(exchange, 200, Exchanges.XML.writer().withRootName("ContentPackage").writeValueAsString(contentPackage));
            } else {
                List<Map<String, Object>> artifacts = new ArrayList<>();
                apisByPackage.getOrDefault(packageKey.group(1), List.of()).forEach(api -> artifacts.add(artifact(api, packageKey.group(1))));
                Exchanges.sendJson(exchange, 200, Map.of("d", Map.of("results", artifacts)));
            }
        } else if (artifactKey.matches() && api(artifactKey.group(1)) != null && "API".equals(artifactKey.group(2))) {
            Exchanges.sendJson(exchange, 200, Map.of("d", artifact(api(artifactKey.group(1)), packageOf(artifactKey.group(1)))));
        } else if (apiContent.matches() && api(apiContent.group(1)) != null) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + apiContent.group(1) + "\"");
            Exchanges.send(exchange, 200, "application/octet-stream", api(apiContent.group(1)).path("Content").asString().getBytes(StandardCharsets.UTF_8));
        } else {
            Exchanges.sendText(exchange, 404, "No resource at " + CATALOG_PREFIX + rest);
        }
    }

    /**
     * The content package of that technical name a favourite holds; null if none does.
     */
    private JsonNode contentPackage(String technicalName) {
        for (ObjectNode favourite : favourites) {
            for (JsonNode contentPackage : favourite.path("contentpackages")) {
                if (technicalName.equals(contentPackage.path("TechnicalName").asString())) {
                    return contentPackage;
                }
            }
        }
        return null;
    }

    private ObjectNode api(String name) {
        String packageName = packageOf(name);
        return packageName == null ? null : apisByPackage.get(packageName).stream().filter(api -> name.equals(api.path("Name").asString())).findFirst().orElse(null);
    }

    private String packageOf(String apiName) {
        for (Map.Entry<String, List<ObjectNode>> entry : apisByPackage.entrySet()) {
            if (entry.getValue().stream().anyMatch(api -> apiName.equals(api.path("Name").asString()))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * What the catalog shows of an API: all but its content, with its package.
     */
    private static Map<String, Object> artifact(ObjectNode api, String packageName) {
        Map<String, Object> artifact = new LinkedHashMap<>();
        api.properties().forEach(property -> {
            if (!"Content".equals(property.getKey())) {
                artifact.put(property.getKey(), property.getValue().asString());
            }
        });
        artifact.put("reg_id", packageName);
        return artifact;
    }
}
