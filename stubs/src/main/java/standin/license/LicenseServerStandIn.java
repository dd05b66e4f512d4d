/*
 * Plain stand-in of the licence server (irt.license-server.*): the real one can't be had here. It
 * serves the paths the program calls and always refuses; it issues no licence.
 */
package standin.license;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.http.Exchanges;

/**
 * The licence server stand-in: GET /irt-lic/licenses/{id} and its /object-licenses answer 404 with
 * a message naming the licence; POST /object-license-requests and /irt-lic/organization-progress
 * answer 403.
 */
public final class LicenseServerStandIn {

    private static final String LICENSES_PATH = "/irt-lic/licenses/";

    private final HttpServer server;

    private LicenseServerStandIn(int port) throws IOException {
        server = Exchanges.startServer(port, LicenseServerStandIn::handle);
    }

    /**
     * Starts the licence server on 127.0.0.1:port (0: a free port).
     */
    public static LicenseServerStandIn start(int port) throws IOException {
        return new LicenseServerStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Exchanges.body(exchange);
        if ("POST".equals(method) && (path.equals("/irt-lic/organization-progress")
            || path.startsWith(LICENSES_PATH) && path.endsWith("/object-license-requests"))) {
            Exchanges.sendJson(exchange, 403, Map.of("message", "This licence server issues no licences"));
        } else if ("GET".equals(method) && path.startsWith(LICENSES_PATH)) {
            String licenseId = path.substring(LICENSES_PATH.length()).replaceFirst("/object-licenses$", "");
            Exchanges.sendJson(exchange, 404, Map.of("message", "Licence " + licenseId + " is not known to this licence server"));
        } else {
            Exchanges.sendText(exchange, 404, "Not found: " + method + " " + path);
        }
    }
}
