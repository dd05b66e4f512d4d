/*
 * Static test helpers that fill a Cloud Integration tenant through its HTTP API, always
 * authenticating with Basic credentials as USER. call is the base for JSON requests and fetches a
 * CSRF token first for every method but GET; json, createPackage, uploadIFlow and deployIFlow
 * build on it, while bytes reads raw content without a token. deployIFlow creates the package,
 * builds a minimal iFlow zip with iFlow, uploads it through uploadIFlow and then requests its
 * deployment. The port is looked up on every request, so the tenant must already be running when
 * any method is used.
 */
package com.garravan.irt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Content put into the Cloud Integration tenant stand-in of RunningProgram.standIns() through its
 * HTTP API, as a user fills a tenant: packages, uploaded iFlow zips, deployments, messages sent to
 * the runtime. The tenant user is tester/secret.
 */
public final class CpiTenantContent {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * Built once when the class loads, from USER and PASSWORD joined by a colon and Base64-encoded
     * as Basic authentication requires.
     */
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));

    private CpiTenantContent() {
    }

    /**
     * Read on each request rather than cached, so every helper follows the port the running tenant
     * actually got.
     */
    public static int port() {
        return RunningProgram.standIns().getCpiTenant().port();
    }

    /**
     * A request to the tenant as its user, a changing one with the CSRF token fetched first.
     */
    public static HttpResponse<String> call(String method, String path, String json, String... headers) throws Exception {
        // Spaces in the path become %20 because URI.create rejects a raw space; other reserved
        // characters must already be encoded by the caller. A null json sends no body, and the
        // JSON content type is set even then.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path.replace(" ", "%20")))
            .header("Authorization", BASIC).header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // Every non-GET call first sends a HEAD to /api/v1/ with X-CSRF-Token: Fetch and copies
        // the returned token onto the request; orElseThrow fails the call if the tenant sends
        // none, so each changing call costs two requests.
        if (!"GET".equals(method)) {
            request.header("X-CSRF-Token", HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + "/api/v1/"))
                .header("Authorization", BASIC).header("X-CSRF-Token", "Fetch").method("HEAD", HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("X-CSRF-Token").orElseThrow());
        }
        // Extra headers come as name, value pairs, so their count must be even; setHeader replaces
        // a header set above, e.g. passing Content-Type, application/xml overrides the JSON type.
        for (int i = 0; i < headers.length; i += 2) {
            request.setHeader(headers[i], headers[i + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * No CSRF token and no status check: whatever body the tenant answers with, error pages
     * included, comes back as bytes.
     */
    public static byte[] bytes(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path)).header("Authorization", BASIC).build(),
            HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    public static JsonNode json(String path) throws Exception {
        // The body is parsed as JSON whatever the status code.
        return JSON.readTree(call("GET", path, null).body());
    }

    /**
     * Creates the package (unless it exists) and returns its registry (external) id.
     */
    public static String createPackage(String id) throws Exception {
        // The POST's response is ignored, so an existing package is no error here; the registry id
        // is then looked up by TechnicalName, and the lookup fails when no package matches.
        call("POST", "/api/v1/IntegrationPackages", "{\"Id\":\"" + id + "\",\"Name\":\"" + id + "\"}");
        // The OData response wraps its rows in d.results; the first match's reg_id is taken.
        return json("/itspaces/odata/1.0/workspace.svc/ContentEntities.ContentPackages?$filter=TechnicalName%20eq%20'" + id + "'")
            .path("d").path("results").get(0).path("reg_id").asString();
    }

    /**
     * Uploads an iFlow zip into the package and returns the iFlow's registry (external) id.
     */
    public static String uploadIFlow(String packageId, String id, byte[] zip) throws Exception {
        HttpResponse<String> created = call("POST", "/api/v1/IntegrationDesigntimeArtifacts", "{\"Id\":\"" + id + "\",\"Name\":\"" + id
            + "\",\"PackageId\":\"" + packageId + "\",\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(zip) + "\"}");
        // Any status other than 201 Created throws, with the tenant's response body as the
        // message.
        if (created.statusCode() != 201) {
            throw new IllegalStateException(created.body());
        }
        // createPackage is called again only to get the package's registry id, whose Artifacts
        // list is then searched by Name for the uploaded id.
        String packageRegId = createPackage(packageId);
        for (JsonNode artifact : json("/itspaces/odata/1.0/workspace.svc/ContentEntities.ContentPackages('" + packageRegId + "')/Artifacts")
            .path("d").path("results")) {
            if (artifact.path("Name").asString().equals(id)) {
                return artifact.path("reg_id").asString();
            }
        }
        throw new IllegalStateException(id + " not uploaded");
    }

    /**
     * Uploads an iFlow with an HTTPS sender at the address into the package and deploys it.
     */
    public static void deployIFlow(String packageId, String id, String address) throws Exception {
        createPackage(packageId);
        // The zip holds an empty parameters.prop and a minimal BPMN file with only start and end
        // events, whose urlPath property carries the address.
        uploadIFlow(packageId, id, iFlow(id, "src/main/resources/parameters.prop", "",
            "src/main/resources/scenarioflows/integrationflow/" + id + ".iflw", "<bpmn2:definitions xmlns:bpmn2=\"bpmn\" xmlns:ifl=\"ifl\"><ifl:property>"
                + "<key>urlPath</key><value>" + address + "</value></ifl:property><bpmn2:startEvent id=\"StartEvent_1\"/>"
                + "<bpmn2:endEvent id=\"EndEvent_1\"/></bpmn2:definitions>"));
        // Deploys the active version of the artifact; the response is not checked.
        call("POST", "/api/v1/DeployIntegrationDesigntimeArtifact?Id='" + id + "'&Version='active'", null);
    }

    /**
     * An iFlow zip: its manifest and the given entry names and contents.
     */
    public static byte[] iFlow(String id, String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try block writes the zip's central
        // directory, so toByteArray has to come after the block to return a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            // The manifest lines end in \n and the blank line closes the main section; id is used
            // as both the symbolic name and the bundle name.
            zip.write(("Manifest-Version: 1.0\nBundle-SymbolicName: " + id + "\nBundle-Name: " + id + "\nBundle-Version: 1.0.0\n\n")
                .getBytes(StandardCharsets.UTF_8));
            // Entry names and contents alternate in the array, so its length must be even.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
