/*
 * Part of the SAP Cloud Integration tenant stand-in: the design time. Packages, their artifacts
 * and documents through the public API (/api/v1) and the web UI's workspace OData and API
 * (/itspaces), with externalized parameters, custom tags, version history, resources and deploy.
 */
package standin.cpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.http.Exchanges;

import tools.jackson.databind.JsonNode;

/**
 * Answers the design time paths from the tenant's state. An artifact takes its version and name
 * from the META-INF/MANIFEST.MF of its zip and its parameters from parameters.prop; a
 * configure-only package (copied from Discover) refuses changes of its content with 423.
 */
final class WorkspaceApi implements HttpHandler {

    private static final String API = "/api/v1/";
    private static final String ODATA = "/itspaces/odata/1.0/workspace.svc/";
    private static final String WORKSPACE = "/itspaces/api/1.0/workspace/";
    private static final Map<String, String> ENTITY_SET_TYPES = Map.of(
        "IntegrationDesigntimeArtifacts", "IFlow",
        "ValueMappingDesigntimeArtifacts", "ValueMapping",
        "ScriptCollectionDesigntimeArtifacts", "ScriptCollection",
        "MessageMappingDesigntimeArtifacts", "MessageMapping");
    private static final Map<String, String> DEPLOY_TYPES = Map.of(
        "DeployIntegrationDesigntimeArtifact", "IFlow",
        "DeployValueMappingDesigntimeArtifact", "ValueMapping",
        "DeployScriptCollectionDesigntimeArtifact", "ScriptCollection",
        "DeployMessageMappingDesigntimeArtifact", "MessageMapping");

    private final TenantState state;
    private String customTagsConfiguration = "{\"customTagsConfiguration\":[]}";

    WorkspaceApi(TenantState state) {
        this.state = state;
    }

    /**
     * Registers the design time paths at the tenant.
     */
    void register(CpiTenantStandIn tenant) {
        tenant.register(ODATA, this);
        tenant.register(WORKSPACE, this);
        tenant.register(API + "IntegrationPackages", this);
        tenant.register(API + "Documents", this);
        tenant.register(API + "CustomTagConfigurations", this);
        ENTITY_SET_TYPES.keySet().forEach(entitySet -> tenant.register(API + entitySet, this));
        DEPLOY_TYPES.keySet().forEach(operation -> tenant.register(API + operation, this));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String user = CpiTenantStandIn.user(exchange);
        synchronized (state) {
            try {
                if (path.startsWith(ODATA)) {
                    workspaceOData(exchange, path.substring(ODATA.length()));
                } else if (path.startsWith(WORKSPACE)) {
                    workspace(exchange, path.substring(WORKSPACE.length()).split("/"), user);
                } else {
                    publicApi(exchange, path.substring(API.length()), user);
                }
            } catch (LockedException ex) {
                Exchanges.sendText(exchange, 423, ex.getMessage());
            }
        }
    }

    /**
     * A change of a locked object.
     */
    private static final class LockedException extends RuntimeException {
        LockedException(String what) {
            super(what + " is locked: it is configure-only");
        }
    }

    private void workspaceOData(HttpExchange exchange, String rest) throws IOException {
        if (rest.equals("ContentEntities.ContentPackages")) {
            Exchanges.sendJson(exchange, 200, ODataQuery.results(ODataQuery.select(
                state.packages.values().stream().map(TenantState.IntegrationPackage::entity).toList(), Exchanges.query(exchange))));
            return;
        }
        TenantState.IntegrationPackage integrationPackage = packageByRegId(RuntimeApi.key(rest, "ContentEntities.ContentPackages"));
        if (integrationPackage == null || !rest.endsWith("/Artifacts")) {
            RuntimeApi.notFound(exchange, "package");
            return;
        }
        Exchanges.sendJson(exchange, 200, ODataQuery.results(state.artifacts.values().stream()
            .filter(artifact -> artifact.packageId.equals(integrationPackage.id)).map(TenantState.Artifact::entity).toList()));
    }

    /**
     * {packageRegId}/artifacts[/{artifactRegId}[/entities/{artifactRegId}[/...]]] and {packageRegId}/documents.
     */
    private void workspace(HttpExchange exchange, String[] segments, String user) throws IOException {
        TenantState.IntegrationPackage integrationPackage = packageByRegId(segments[0]);
        if (integrationPackage == null || segments.length < 2) {
            RuntimeApi.notFound(exchange, "package " + segments[0]);
            return;
        }
        String method = exchange.getRequestMethod();
        if (segments.length == 2) {
            if (!"POST".equals(method)) {
                Exchanges.sendText(exchange, 405, method + " is not allowed");
                return;
            }
            requireEditable(integrationPackage.id);
            JsonNode body = Exchanges.JSON.readTree(Exchanges.text(exchange));
            TenantState.Artifact artifact = new TenantState.Artifact();
            artifact.packageId = integrationPackage.id;
            artifact.name = text(body, "name");
            artifact.description = text(body, "description");
            if (segments[1].equals("documents")) {
                artifact.type = "URL".equalsIgnoreCase(text(body, "type")) || "URL_DOCUMENT".equalsIgnoreCase(text(body, "type")) ? "URL" : "File";
                artifact.id = artifact.name;
                artifact.version = text(body, "version") == null ? "1.0.0" : text(body, "version");
                artifact.fileName = text(body, "fileName");
                artifact.content = text(body, "content") == null ? null : Base64.getDecoder().decode(text(body, "content"));
                artifact.url = body.path("additionalAttrs").path("url").isMissingNode() ? null
                    : body.path("additionalAttrs").path("url").isArray() ? body.path("additionalAttrs").path("url").path(0).asString()
                    : body.path("additionalAttrs").path("url").asString();
                artifact.modifiedBy = user;
            } else {
                artifact.type = text(body, "type");
                artifact.id = text(body, "id");
                requireNew(artifact.id);
                artifact.setContent(Base64.getDecoder().decode(text(body, "content")), user, "created");
            }
            state.artifacts.put(artifact.id, artifact);
            Exchanges.sendJson(exchange, 201, Map.of("id", artifact.id, "reg_id", artifact.regId));
            return;
        }
        TenantState.Artifact artifact = artifactByRegId(segments[2]);
        if (artifact == null || !artifact.packageId.equals(integrationPackage.id)) {
            RuntimeApi.notFound(exchange, "artifact " + segments[2]);
            return;
        }
        if (segments.length == 3 && "DELETE".equals(method)) {
            requireEditable(artifact.packageId);
            state.artifacts.remove(artifact.id);
            Exchanges.send(exchange, 200, null, null);
        } else if (segments.length == 5 && "PUT".equals(method)) {
            requireEditable(artifact.packageId);
            JsonNode body = Exchanges.JSON.readTree(Exchanges.text(exchange));
            artifact.name = text(body, "name") != null ? text(body, "name") : artifact.name;
            artifact.setContent(Base64.getDecoder().decode(text(body, "content")), user, text(body, "comment"));
            Exchanges.sendJson(exchange, 200, Map.of("id", artifact.id, "version", artifact.version));
        } else if (segments.length == 5 && Exchanges.query(exchange).containsKey("export")) {
            Exchanges.send(exchange, 200, "application/zip", artifact.content);
        } else if (segments.length == 5) {
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("id", artifact.id);
            entity.put("name", artifact.name);
            entity.put("semanticVersion", artifact.version);
            entity.put("additionalAttrs", additionalAttributes(artifact));
            Exchanges.sendJson(exchange, 200, entity);
        } else if (segments.length == 6 && segments[5].equals("versionhistory")) {
            Exchanges.sendJson(exchange, 200, artifact.versions);
        } else if (segments.length == 6 && segments[5].equals("resources")) {
            Exchanges.sendJson(exchange, 200, Map.of("resources", resources(artifact), "references", List.of()));
        } else if (segments.length == 7 && "PUT".equals(method) && "DEPLOY".equals(Exchanges.query(exchange).get("webdav"))) {
            // As with the public deploy operation, this stub builds the runtime artifact within
            // the request and records the task as SUCCESS at once, unlike a real tenant, where the
            // deployment runs asynchronously and the task id is polled for its status.
            Exchanges.sendJson(exchange, 200, Map.of("taskId", state.deploy(artifact, user)));
        } else {
            RuntimeApi.notFound(exchange, "resource of artifact " + artifact.id);
        }
    }

    /**
     * The additional attributes the artifact's manifest names (SAP-... headers as lists).
     */
    private static Map<String, Object> additionalAttributes(TenantState.Artifact artifact) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        if (artifact.content != null) {
            ArtifactBundle bundle = new ArtifactBundle(artifact.content);
            for (String header : List.of("source", "target", "productProfile")) {
                String value = bundle.manifest("SAP-" + header);
                attributes.put(header, value == null ? List.of() : List.of(value.split(",")));
            }
        }
        return attributes;
    }

    /**
     * The resources of the artifact zip, each named so that
     * src/main/{resourceType}/{location}/{name}.{resourceExtension} is its entry again: the
     * scripts, mappings, schemas and archives of an artifact, every file of a function library or
     * imported archives artifact; the model and parameter files are no resources.
     */
    private static List<Map<String, Object>> resources(TenantState.Artifact artifact) {
        List<Map<String, Object>> resources = new ArrayList<>();
        for (String entry : new ArtifactBundle(artifact.content).entries.keySet()) {
            String[] rootAndPath = entry.startsWith("src/main/") ? entry.substring("src/main/".length()).split("/", 2) : new String[0];
            String file = entry.substring(entry.lastIndexOf('/') + 1);
            String extension = file.substring(file.lastIndexOf('.') + 1);
            String category = rootAndPath.length < 2 || file.lastIndexOf('.') < 1 || file.startsWith("parameters.prop") ? null
                : resourceCategory(artifact.type, extension.toLowerCase());
            if (category != null) {
                Map<String, Object> resource = new LinkedHashMap<>();
                resource.put("name", file.substring(0, file.lastIndexOf('.')));
                resource.put("resourceType", rootAndPath[0]);
                resource.put("resourceCategory", category);
                resource.put("location", rootAndPath[1].contains("/") ? rootAndPath[1].substring(0, rootAndPath[1].lastIndexOf('/')) : "");
                resource.put("resourceExtension", extension);
                resources.add(resource);
            }
        }
        return resources;
    }

    /**
     * The category of a resource by its artifact's type and its extension, null for no resource.
     */
    private static String resourceCategory(String artifactType, String extension) {
        if ("FunctionLibraries".equals(artifactType)) {
            return "FUNC_LIB";
        }
        if ("ImportedArchives".equals(artifactType)) {
            return "IMPORTED_ARCHIVE";
        }
        return switch (extension) {
            case "groovy", "gsh" -> "GROOVY_SCRIPT";
            case "js" -> "JAVA_SCRIPT";
            case "mmap" -> "MESSAGE_MAPPING";
            case "xsl", "xslt" -> "XSLT_MAPPING";
            case "opmap" -> "OPERATION_MAPPING";
            case "xsd", "wsdl", "edmx" -> extension.toUpperCase() + "_SCHEMA";
            case "jar" -> "ARCHIVE";
            default -> null;
        };
    }

    private void publicApi(HttpExchange exchange, String rest, String user) throws IOException {
        String method = exchange.getRequestMethod();
        String entitySet = rest.split("[(/?]")[0];
        if (entitySet.equals("IntegrationPackages")) {
            integrationPackages(exchange, rest, user);
        } else if (ENTITY_SET_TYPES.containsKey(entitySet)) {
            designtimeArtifacts(exchange, rest, entitySet, user);
        } else if (DEPLOY_TYPES.containsKey(entitySet) && "POST".equals(method)) {
            String id = Exchanges.query(exchange).getOrDefault("Id", "").replaceAll("^'|'$", "");
            TenantState.Artifact artifact = state.artifacts.get(id);
            if (artifact == null || !DEPLOY_TYPES.get(entitySet).equals(artifact.type)) {
                RuntimeApi.notFound(exchange, "design time artifact " + id);
            } else {
                // In this stub the deploy finishes inside this request and its task is stored as
                // SUCCESS at once, and the query's Version parameter is ignored. On a real tenant
                // the deployment runs asynchronously after the 202, its status is polled by the
                // returned task id, and the version to deploy is given as Version.
                Exchanges.send(exchange, 202, "text/plain", state.deploy(artifact, user).getBytes(StandardCharsets.UTF_8));
            }
        } else if (entitySet.equals("Documents")) {
            TenantState.Artifact document = state.artifacts.get(RuntimeApi.key(rest, "Documents"));
            if (document == null || !List.of("File", "URL").contains(document.type)) {
                RuntimeApi.notFound(exchange, "document");
            } else if ("DELETE".equals(method)) {
                state.artifacts.remove(document.id);
                Exchanges.send(exchange, 200, null, null);
            } else {
                Exchanges.send(exchange, 200, document.contentType() == null ? "text/plain" : document.contentType(),
                    document.content == null ? document.url.getBytes(StandardCharsets.UTF_8) : document.content);
            }
        } else if (entitySet.equals("CustomTagConfigurations")) {
            if ("POST".equals(method)) {
                JsonNode body = Exchanges.JSON.readTree(Exchanges.text(exchange));
                customTagsConfiguration = new String(Base64.getDecoder().decode(text(body, "CustomTagsConfigurationContent")), StandardCharsets.UTF_8);
                Exchanges.sendJson(exchange, 201, Map.of("d", Map.of("Id", "CustomTags")));
            } else {
                Exchanges.send(exchange, 200, "application/json", customTagsConfiguration.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            RuntimeApi.notFound(exchange, "resource " + rest);
        }
    }

    private void integrationPackages(HttpExchange exchange, String rest, String user) throws IOException {
        String method = exchange.getRequestMethod();
        if (rest.equals("IntegrationPackages")) {
            if ("POST".equals(method)) {
                JsonNode body = Exchanges.JSON.readTree(Exchanges.text(exchange));
                String id = text(body, "Id");
                if (id == null || id.isBlank() || state.packages.containsKey(id)) {
                    Exchanges.sendText(exchange, id == null || id.isBlank() ? 400 : 409, "Package " + id + " can't be created: no Id or it exists");
                    return;
                }
                TenantState.IntegrationPackage integrationPackage = new TenantState.IntegrationPackage();
                integrationPackage.id = id;
                fillPackage(integrationPackage, body, user);
                state.packages.put(id, integrationPackage);
                Exchanges.sendJson(exchange, 201, ODataQuery.single(integrationPackage.entity()));
            } else {
                Exchanges.sendJson(exchange, 200, ODataQuery.results(ODataQuery.select(
                    state.packages.values().stream().map(TenantState.IntegrationPackage::entity).toList(), Exchanges.query(exchange))));
            }
            return;
        }
        TenantState.IntegrationPackage integrationPackage = state.packages.get(RuntimeApi.key(rest, "IntegrationPackages"));
        if (integrationPackage == null) {
            RuntimeApi.notFound(exchange, "package");
            return;
        }
        String navigation = rest.substring(rest.indexOf(')') + 1);
        if (navigation.isEmpty() && "PUT".equals(method)) {
            requireEditable(integrationPackage.id);
            fillPackage(integrationPackage, Exchanges.JSON.readTree(Exchanges.text(exchange)), user);
            Exchanges.send(exchange, 204, null, null);
        } else if (navigation.isEmpty() && "DELETE".equals(method)) {
            requireEditable(integrationPackage.id);
            state.artifacts.values().removeIf(artifact -> artifact.packageId.equals(integrationPackage.id));
            state.packages.remove(integrationPackage.id);
            Exchanges.send(exchange, 202, null, null);
        } else if (navigation.isEmpty()) {
            Exchanges.sendJson(exchange, 200, ODataQuery.single(integrationPackage.entity()));
        } else if (navigation.equals("/$value")) {
            Exchanges.send(exchange, 200, "application/zip", packageZip(integrationPackage));
        } else if (navigation.equals("/CustomTags")) {
            List<Map<String, Object>> tags = new ArrayList<>();
            integrationPackage.customTags.forEach((name, value) -> tags.add(Map.of("Name", name, "Value", value)));
            Exchanges.sendJson(exchange, 200, ODataQuery.results(tags));
        } else if (navigation.startsWith("/$links/CustomTags(") && "PUT".equals(method)) {
            integrationPackage.customTags.put(RuntimeApi.key(navigation, "CustomTags"), text(Exchanges.JSON.readTree(Exchanges.text(exchange)), "Value"));
            Exchanges.send(exchange, 202, null, null);
        } else {
            RuntimeApi.notFound(exchange, "resource " + navigation);
        }
    }

    private static void fillPackage(TenantState.IntegrationPackage integrationPackage, JsonNode body, String user) {
        integrationPackage.name = text(body, "Name") != null ? text(body, "Name") : integrationPackage.name;
        integrationPackage.shortText = text(body, "ShortText") != null ? text(body, "ShortText") : integrationPackage.shortText;
        integrationPackage.description = text(body, "Description") != null ? text(body, "Description") : integrationPackage.description;
        integrationPackage.version = text(body, "Version") != null ? text(body, "Version") : integrationPackage.version;
        integrationPackage.vendor = text(body, "Vendor") != null ? text(body, "Vendor") : integrationPackage.vendor;
        for (String field : List.of("Products", "Industries", "Keywords", "LineOfBusiness", "Countries")) {
            if (text(body, field) != null) {
                integrationPackage.classification.put(field, text(body, field));
            }
        }
        integrationPackage.modifiedBy = user;
        integrationPackage.modifiedAt = Instant.now();
    }

    /**
     * The package as the tenant exports it: resources.cnt (the package description and its
     * resources, the artifacts) and contentmetadata.md, both Base64 encoded JSON, and each
     * artifact's content (its zip, or a document's content) as &lt;reg_id&gt;_content.
     */
    private byte[] packageZip(TenantState.IntegrationPackage integrationPackage) {
        List<Map<String, Object>> resources = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (TenantState.Artifact artifact : state.artifacts.values()) {
                if (artifact.packageId.equals(integrationPackage.id) && artifact.content != null) {
                    Map<String, Object> resource = new LinkedHashMap<>();
                    resource.put("id", artifact.regId);
                    resource.put("uniqueId", artifact.id);
                    resource.put("name", artifact.name);
                    resource.put("resourceType", artifact.type);
                    resource.put("version", artifact.version);
                    resource.put("fileName", artifact.fileName);
                    resources.add(resource);
                    out.putNextEntry(new ZipEntry(artifact.regId + "_content"));
                    out.write(artifact.content);
                    out.closeEntry();
                }
            }
            Map<String, Object> description = new LinkedHashMap<>(ODataQuery.entity(integrationPackage.entity()));
            description.put("resources", resources);
            out.putNextEntry(new ZipEntry("resources.cnt"));
            out.write(Base64.getEncoder().encode(Exchanges.JSON.writeValueAsBytes(description)));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("contentmetadata.md"));
            out.write(Base64.getEncoder().encode(Exchanges.JSON.writeValueAsBytes(Map.of(
                "technicalName", integrationPackage.id, "version", integrationPackage.version, "resourceCount", resources.size()))));
            out.closeEntry();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    private void designtimeArtifacts(HttpExchange exchange, String rest, String entitySet, String user) throws IOException {
        String method = exchange.getRequestMethod();
        String type = ENTITY_SET_TYPES.get(entitySet);
        if (rest.equals(entitySet) && "POST".equals(method)) {
            JsonNode body = Exchanges.JSON.readTree(Exchanges.text(exchange));
            TenantState.IntegrationPackage integrationPackage = state.packages.get(text(body, "PackageId"));
            if (integrationPackage == null) {
                RuntimeApi.notFound(exchange, "package " + text(body, "PackageId"));
                return;
            }
            requireEditable(integrationPackage.id);
            requireNew(text(body, "Id"));
            TenantState.Artifact artifact = new TenantState.Artifact();
            artifact.id = text(body, "Id");
            artifact.name = text(body, "Name");
            artifact.type = type;
            artifact.packageId = integrationPackage.id;
            // An integration flow created without content starts empty (a start and an end event).
            artifact.setContent(text(body, "ArtifactContent") == null && "IFlow".equals(type)
                ? ArtifactBundle.integrationFlow(artifact.id, artifact.name, "1.0.0", Map.of(), null)
                : Base64.getDecoder().decode(String.valueOf(text(body, "ArtifactContent"))), user, "created");
            state.artifacts.put(artifact.id, artifact);
            Exchanges.sendJson(exchange, 201, ODataQuery.single(designtimeEntity(artifact)));
            return;
        }
        String id = RuntimeApi.namedKeys(rest).get("Id");
        TenantState.Artifact artifact = id == null ? null : state.artifacts.get(id);
        if (artifact == null || !type.equals(artifact.type)) {
            RuntimeApi.notFound(exchange, "design time artifact " + id);
            return;
        }
        String navigation = rest.substring(rest.indexOf(')') + 1);
        if (navigation.isEmpty() && "PUT".equals(method)) {
            requireEditable(artifact.packageId);
            JsonNode body = Exchanges.JSON.readTree(Exchanges.text(exchange));
            artifact.name = text(body, "Name") != null ? text(body, "Name") : artifact.name;
            artifact.setContent(Base64.getDecoder().decode(String.valueOf(text(body, "ArtifactContent"))), user, "updated");
            Exchanges.send(exchange, 202, null, null);
        } else if (navigation.isEmpty() && "DELETE".equals(method)) {
            requireEditable(artifact.packageId);
            state.artifacts.remove(artifact.id);
            Exchanges.send(exchange, 202, null, null);
        } else if (navigation.isEmpty()) {
            Exchanges.sendJson(exchange, 200, ODataQuery.single(designtimeEntity(artifact)));
        } else if (navigation.equals("/$value")) {
            Exchanges.send(exchange, 200, "application/zip", new ArtifactBundle(artifact.content).zip(artifact.configurations));
        } else if (navigation.equals("/Configurations")) {
            List<Map<String, Object>> configurations = new ArrayList<>();
            artifact.configurations.forEach((key, value) -> configurations.add(RuntimeApi.configuration(key, value)));
            Exchanges.sendJson(exchange, 200, ODataQuery.results(configurations));
        } else if (navigation.startsWith("/$links/Configurations(") && "PUT".equals(method)) {
            String key = RuntimeApi.key(navigation, "Configurations");
            if (!artifact.configurations.containsKey(key)) {
                RuntimeApi.notFound(exchange, "parameter " + key);
                return;
            }
            artifact.configurations.put(key, String.valueOf(text(Exchanges.JSON.readTree(Exchanges.text(exchange)), "ParameterValue")));
            Exchanges.send(exchange, 202, null, null);
        } else {
            RuntimeApi.notFound(exchange, "resource " + navigation);
        }
    }

    private static Map<String, Object> designtimeEntity(TenantState.Artifact artifact) {
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("Id", artifact.id);
        entity.put("Version", artifact.version);
        entity.put("PackageId", artifact.packageId);
        entity.put("Name", artifact.name);
        entity.put("Description", artifact.description);
        return entity;
    }

    private void requireNew(String id) {
        if (id == null || id.isBlank() || state.artifacts.containsKey(id)) {
            throw new IllegalArgumentException("Artifact " + id + " can't be created: no Id or it exists");
        }
    }

    /**
     * A package copied from Discover is configure-only: its content can't be changed.
     */
    private void requireEditable(String packageId) {
        TenantState.IntegrationPackage integrationPackage = state.packages.get(packageId);
        if (integrationPackage != null && "READ_ONLY".equals(integrationPackage.mode)) {
            throw new LockedException("Package " + packageId);
        }
    }

    private TenantState.IntegrationPackage packageByRegId(String regId) {
        return state.packages.values().stream().filter(each -> each.regId.equals(regId)).findFirst().orElse(null);
    }

    private TenantState.Artifact artifactByRegId(String regId) {
        return state.artifacts.values().stream().filter(each -> each.regId.equals(regId)).findFirst().orElse(null);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? null : value.asString();
    }
}
