/*
 * Plain stand-in of the SAP API Business Hub favourites an API Business Hub agent reads
 * (/api/1.0/favourites), served by the tenant stand-in of standin.cpi.
 */
package standin.apihub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

import standin.http.Exchanges;

/**
 * The favourites of standin/apihub/favourites.json as an OData collection (d.results), each with
 * its content packages when they are expanded ($expand=contentpackages).
 */
public final class ApiHubStandIn implements HttpHandler {

    public static final String PREFIX = "/api/1.0/favourites";

    private final List<ObjectNode> favourites = new ArrayList<>();

    /**
     * The hub holding the favourites of the data file.
     */
    public ApiHubStandIn() throws IOException {
        try (InputStream in = ApiHubStandIn.class.getResourceAsStream("/standin/apihub/favourites.json")) {
            Exchanges.JSON.readTree(in).values().forEach(favourite -> favourites.add((ObjectNode) favourite));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || exchange.getRequestURI().getPath().length() > PREFIX.length() + 1) {
            Exchanges.sendText(exchange, 404, "No resource at " + exchange.getRequestURI().getPath());
            return;
        }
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
