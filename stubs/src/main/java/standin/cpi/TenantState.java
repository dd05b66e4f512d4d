/*
 * Part of the SAP Cloud Integration tenant stand-in: the content it holds in memory (packages,
 * design time artifacts, deployed runtime artifacts, deploy tasks), shared by its API handlers.
 */
package standin.cpi;

import java.net.URLConnection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tenant's content. Callers synchronize on the state while they read or change it.
 */
final class TenantState {

    private static final Pattern PARAMETER_REFERENCE = Pattern.compile("\\{\\{([^}]+)}}");

    final Map<String, IntegrationPackage> packages = new LinkedHashMap<>();
    final Map<String, Artifact> artifacts = new LinkedHashMap<>();
    final Map<String, RuntimeArtifact> runtimeArtifacts = new LinkedHashMap<>();
    final Map<String, String> deployTasks = new LinkedHashMap<>();

    /**
     * A package of the workspace; id is its technical name, regId its registry (external) id.
     */
    static final class IntegrationPackage {
        String id;
        String regId = UUID.randomUUID().toString().replace("-", "");
        String name;
        String shortText;
        String description;
        String version = "1.0.0";
        String vendor;
        String mode = "EDIT_ALLOWED";
        String modifiedBy;
        Instant modifiedAt = Instant.now();
        final Map<String, String> customTags = new LinkedHashMap<>();
        final Map<String, Object> classification = new LinkedHashMap<>();

        Map<String, Object> entity() {
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("Id", id);
            entity.put("TechnicalName", id);
            entity.put("reg_id", regId);
            entity.put("Name", name);
            entity.put("DisplayName", name);
            entity.put("ShortText", shortText);
            entity.put("Description", description);
            entity.put("Version", version);
            entity.put("Vendor", vendor);
            entity.put("Mode", mode);
            entity.put("ModifiedBy", modifiedBy);
            entity.put("ModifiedAt", modifiedAt);
            entity.putAll(classification);
            return entity;
        }
    }

    /**
     * A design time artifact (integration flow, value mapping, ...) or a document of a package.
     */
    static final class Artifact {
        String id;
        String regId = UUID.randomUUID().toString().replace("-", "");
        String packageId;
        String type;
        String name;
        String description;
        String version = "1.0.0";
        String modifiedBy;
        Instant modifiedAt = Instant.now();
        byte[] content;
        String fileName;
        String url;
        final Map<String, String> configurations = new LinkedHashMap<>();
        final List<Map<String, Object>> versions = new ArrayList<>();

        Map<String, Object> entity() {
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("Id", id);
            entity.put("reg_id", regId);
            entity.put("Name", id);
            entity.put("DisplayName", name);
            entity.put("Description", description);
            entity.put("Version", version);
            entity.put("Type", type);
            entity.put("PackageId", packageId);
            entity.put("ModifiedBy", modifiedBy);
            entity.put("ModifiedAt", modifiedAt);
            entity.put("FileName", fileName);
            entity.put("ContentType", contentType());
            entity.put("Url", url);
            return entity;
        }

        /**
         * The content type a file document's name stands for; null for other artifacts.
         */
        String contentType() {
            return fileName == null ? null : Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(fileName), "application/octet-stream");
        }

        /**
         * Takes a new content: version and name from its manifest, the parameters from its
         * parameters.prop (values set through the API before are kept), a version history record.
         */
        void setContent(byte[] zip, String user, String comment) {
            ArtifactBundle bundle = new ArtifactBundle(zip);
            Map<String, String> parameters = bundle.parameters();
            parameters.replaceAll((key, value) -> configurations.getOrDefault(key, value));
            configurations.clear();
            configurations.putAll(parameters);
            content = zip;
            version = bundle.manifest("Bundle-Version") != null ? bundle.manifest("Bundle-Version") : version;
            name = name != null ? name : bundle.manifest("Bundle-Name");
            modifiedBy = user;
            modifiedAt = Instant.now();
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("semanticVersion", version);
            record.put("comment", comment == null ? "" : comment);
            record.put("createdBy", user);
            record.put("createdAt", modifiedAt.toString());
            versions.add(record);
        }
    }

    /**
     * A deployed artifact: the version and name of its manifest, the sender addresses, receiver
     * addresses (http or https address of its receiver channels) and steps of its model, the
     * parameter values it was deployed with.
     */
    static final class RuntimeArtifact {
        String id;
        String regId = UUID.randomUUID().toString().replace("-", "");
        String version;
        String name;
        String type;
        String deployedBy;
        Instant deployedOn = Instant.now();
        String status = "STARTED";
        boolean persists;
        final List<String> urlPaths = new ArrayList<>();
        final List<String> receiverAddresses = new ArrayList<>();
        final List<String> stepIds = new ArrayList<>();
        final List<String> dataStores = new ArrayList<>();
        final Map<String, String> configurations = new LinkedHashMap<>();

        Map<String, Object> entity() {
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("Id", id);
            entity.put("Version", version);
            entity.put("Name", name);
            entity.put("Type", type);
            entity.put("DeployedBy", deployedBy);
            entity.put("DeployedOn", deployedOn);
            entity.put("Status", status);
            return entity;
        }
    }

    /**
     * Deploys the artifact's content: creates or replaces its runtime artifact; returns the task id.
     */
    String deploy(Artifact artifact, String user) {
        ArtifactBundle bundle = new ArtifactBundle(artifact.content);
        RuntimeArtifact runtime = new RuntimeArtifact();
        runtime.id = bundle.manifest("Bundle-SymbolicName") != null ? bundle.manifest("Bundle-SymbolicName") : artifact.id;
        runtime.name = bundle.manifest("Bundle-Name") != null ? bundle.manifest("Bundle-Name") : artifact.name;
        runtime.version = bundle.manifest("Bundle-Version") != null ? bundle.manifest("Bundle-Version") : artifact.version;
        runtime.type = runtimeType(artifact.type);
        runtime.deployedBy = user;
        runtime.configurations.putAll(artifact.configurations);
        bundle.modelProperties("urlPath").forEach(path -> runtime.urlPaths.add(resolve(path, runtime.configurations)));
        bundle.modelProperties("address").stream().map(address -> resolve(address, runtime.configurations))
            .filter(address -> address.startsWith("http://") || address.startsWith("https://")).forEach(runtime.receiverAddresses::add);
        bundle.modelProperties("storageName").forEach(store -> runtime.dataStores.add(resolve(store, runtime.configurations)));
        runtime.stepIds.addAll(bundle.stepIds());
        runtime.persists = bundle.modelProperties("activityType").contains("Persist");
        runtimeArtifacts.put(runtime.id, runtime);
        String taskId = UUID.randomUUID().toString();
        deployTasks.put(taskId, "SUCCESS");
        return taskId;
    }

    private static String runtimeType(String designtimeType) {
        return switch (designtimeType) {
            case "ValueMapping" -> "VALUE_MAPPING";
            case "ScriptCollection" -> "SCRIPT_COLLECTION";
            case "MessageMapping" -> "MESSAGE_MAPPING";
            default -> "INTEGRATION_FLOW";
        };
    }

    /**
     * The value with its {{parameter}} references replaced by the parameter values.
     */
    static String resolve(String value, Map<String, String> parameters) {
        Matcher matcher = PARAMETER_REFERENCE.matcher(value);
        StringBuilder resolved = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(parameters.getOrDefault(matcher.group(1), "")));
        }
        return matcher.appendTail(resolved).toString();
    }
}
