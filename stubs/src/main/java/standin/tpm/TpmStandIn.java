/*
 * Plain stand-in of the Trading Partner Management (Cloud TPM / Integration Advisor) REST API of an
 * SAP Cloud Integration tenant (/api/1.0/**), served by the tenant stand-in of standin.cpi.
 */
package standin.tpm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

import standin.http.Exchanges;

/**
 * The TPM objects as JSON documents by their path below /api/1.0: a POST to a collection adds an
 * object with a generated id, a GET of a collection lists the objects directly below it, PUT
 * replaces and DELETE removes an object with everything below it; a missing object answers 404.
 * Trading partners, the company and subsidiaries read aggregated with their systems, channels and
 * identifiers; agreements keep their versions and get deploy, undeploy and redeploy tasks, their
 * B2B scenarios the MIG and MAG versions of their template's scenarios; an imported archive puts its
 * objects in place; each type system answers the identifier schemes of its entry. The
 * catalogues nothing creates (type systems, products, adapters, templates, MIGs, MAGs, business
 * documents, the company) start from standin/tpm/catalogue.json.
 */
public final class TpmStandIn implements HttpHandler {

    public static final String PREFIX = "/api/1.0";

    private static final String CATALOGUE = "/standin/tpm/catalogue.json";

    private final Map<String, ObjectNode> objects = new LinkedHashMap<>();
    private final Set<String> collections = new HashSet<>();
    private final Set<String> singles = new HashSet<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();

    /**
     * A TPM holding the catalogues of the data file.
     */
    public TpmStandIn() throws IOException {
        try (InputStream in = TpmStandIn.class.getResourceAsStream(CATALOGUE)) {
            JsonNode catalogue = Exchanges.JSON.readTree(in);
            for (Map.Entry<String, JsonNode> entry : catalogue.properties()) {
                if (entry.getValue().isArray()) {
                    collections.add(entry.getKey());
                    entry.getValue().values().forEach(item -> objects.put(entry.getKey() + "/" + key(item), (ObjectNode) item));
                } else {
                    singles.add(entry.getKey());
                    objects.put(entry.getKey(), (ObjectNode) entry.getValue());
                }
            }
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("/+$", "");
        Map<String, String> query = Exchanges.query(exchange);
        String[] segments = path.split("/");
        String last = segments[segments.length - 1];
        switch (exchange.getRequestMethod()) {
            case "GET" -> read(exchange, path, query);
            case "POST" -> {
                if (Set.of("deploy", "undeploy", "redeploy").contains(last) && path.startsWith("/agreements/")) {
                    runAgreementTask(exchange, parent(path), last);
                } else if ("/crossactions/upload".equals(path)) {
                    String id = UUID.randomUUID().toString();
                    uploads.put(id, Exchanges.body(exchange));
                    Exchanges.sendJson(exchange, 201, Map.of("id", id));
                } else if ("/crossactions/import".equals(path)) {
                    importArchive(exchange);
                } else if ("/businessdocuments/interchanges/search".equals(path)) {
                    searchInterchanges(exchange, query);
                } else if ("activate".equals(last)) {
                    activate(exchange, parent(path));
                } else {
                    create(exchange, path);
                }
            }
            case "PUT" -> update(exchange, path);
            case "DELETE" -> delete(exchange, path);
            default -> Exchanges.sendText(exchange, 405, "Method not allowed");
        }
    }

    private void read(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if ("true".equals(query.get("aggregated"))) {
            String objectPath = isCollection(path) ? children(path).stream().findFirst().map(this::pathOf).orElse(null) : path;
            if (objectPath == null || !objects.containsKey(objectPath)) {
                notFound(exchange, path);
                return;
            }
            Exchanges.sendJson(exchange, 200, aggregate(objectPath));
        } else if ("/company/subsidiaries".equals(path)) {
            Exchanges.sendJson(exchange, 200, matching("/company/[^/]+/subsidiaries/[^/]+"));
        } else if ("/agreements".equals(path) && "all".equals(query.get("versions"))) {
            Exchanges.sendJson(exchange, 200, matching("/agreements/[^/]+/versions/[^/]+"));
        } else if (path.matches("/agreements/[^/]+/b2bscenarios")) {
            ObjectNode scenario = agreementScenario(path.split("/")[2]);
            if (scenario == null) {
                notFound(exchange, path);
            } else {
                Exchanges.sendJson(exchange, 200, scenario);
            }
        } else if (path.matches("/agreementtemplates/[^/]+/b2bscenarios/[^/]+") && objects.containsKey(parent(parent(path)))) {
            Exchanges.sendJson(exchange, 200, templateScenarios(objects.get(parent(parent(path))), children(path)));
        } else if (path.matches("/typesystems/[^/]+/identifierschema") && objects.containsKey(parent(path))) {
            // the identifier schemes the type system of the catalogue names
            Exchanges.sendJson(exchange, 200, Map.of("typeSystemId", parent(path).substring("/typesystems/".length()),
                "schemes", objects.get(parent(path)).path("identifierSchemes")));
        } else if (objects.containsKey(path)) {
            Exchanges.sendJson(exchange, 200, objects.get(path));
        } else if (isCollection(path)) {
            Exchanges.sendJson(exchange, 200, filter(children(path), query));
        } else {
            notFound(exchange, path);
        }
    }

    /**
     * Adds the object of the body to the collection: a generated id (unless it brings one), its
     * object id, displayed name and administrative data, a partner or subsidiary its artifact
     * properties (short name and web address); an agreement also as its first version
     * with the B2B scenario details of its template and references to its template, company or
     * subsidiary and trading partner, a subsidiary with its parent company.
     */
    private void create(HttpExchange exchange, String path) throws IOException {
        if (!isCollection(path)) {
            notFound(exchange, path);
            return;
        }
        JsonNode body = json(exchange);
        if (!body.isObject()) {
            Exchanges.sendText(exchange, 400, "A JSON object is expected");
            return;
        }
        ObjectNode object = (ObjectNode) body;
        if ("/systemtypes".equals(path) && object.path("name").asString("").isBlank()) {
            Exchanges.sendText(exchange, 400, "A system type needs a name");
            return;
        }
        // an AS2 decryption configuration is activated by its user account
        String given = object.path(path.endsWith("/as2inbounddecryptionconfigurations") ? "userAccount" : "id").asString("");
        String id = given.isBlank() ? UUID.randomUUID().toString() : given;
        if (objects.containsKey(path + "/" + id)) {
            Exchanges.sendText(exchange, 409, "An object " + id + " exists already");
            return;
        }
        object.put("id", id);
        object.put("objectId", id);
        if (!object.hasNonNull("displayedName")) {
            object.put("displayedName", object.hasNonNull("name") ? object.path("name").asString() : object.path("displayName").asString(id));
        }
        long now = Instant.now().toEpochMilli();
        object.putObject("administrativeData").put("createdAt", now).put("modifiedAt", now);
        if ("/partners".equals(path) || path.endsWith("/subsidiaries")) {
            object.putObject("artifactProperties").put("shortName", object.path("shortName").asString(null)).put("webURL", object.path("webURL").asString(null));
        }
        if (path.endsWith("/subsidiaries")) {
            String companyId = parent(path).substring(parent(path).lastIndexOf('/') + 1);
            object.put("parentId", companyId).put("parentCompanyId", companyId);
        }
        if ("/agreements".equals(path)) {
            object.put("versionGroupId", id).put("versionNumber", 1).put("version", "1.0");
            object.putObject("agreementLifeCycleMetadata").put("activated", false);
            ObjectNode template = objects.get("/agreementtemplates/" + object.path("agreementTemplateId").asString(""));
            if (!object.has("tpmObjectReferences")) {
                ArrayNode references = object.putArray("tpmObjectReferences");
                if (template != null) {
                    references.addObject().put("tpmObjectType", "AGREEMENT_TEMPLATE").put("objectId", template.path("versionGroupId").asString())
                        .put("objectVersionId", template.path("id").asString());
                }
                String companyId = object.path("companyId").asString("");
                references.addObject().put("tpmObjectType", objects.containsKey("/company/" + companyId) ? "COMPANY_PROFILE" : "SUBSIDIARY").put("objectId", companyId);
                references.addObject().put("tpmObjectType", "TRADING_PARTNER").put("objectId", object.path("tradingPartnerId").asString(null));
            }
            ObjectNode details = template != null && template.has("b2bScenarioDetails") ? (ObjectNode) template.get("b2bScenarioDetails").deepCopy() : Exchanges.JSON.createObjectNode();
            if (object.path("b2bScenarioDetails").isObject()) {
                details.setAll((ObjectNode) object.get("b2bScenarioDetails"));
            }
            details.put("id", UUID.randomUUID().toString());
            addInterchanges(details, template);
            object.put("b2bScenarioDetailsId", details.path("id").asString());
            objects.put(path + "/" + id + "/b2bscenarios", details);
            objects.put(path + "/" + id + "/versions/" + id, object.deepCopy());
        }
        objects.put(path + "/" + id, object);
        Exchanges.sendJson(exchange, 201, object);
    }

    /**
     * Replaces the object (keeping its id); an agreement replaces its latest version too (keeping
     * that version's id and object id, adding no version), a B2B scenario of an agreement is stored
     * as sent and changes the agreement now (an activated one is then EDITED until it is redeployed).
     */
    private void update(HttpExchange exchange, String path) throws IOException {
        boolean agreementScenario = path.matches("/agreements/[^/]+/b2bscenarios/[^/]+");
        String target = agreementScenario ? parent(path) : path;
        ObjectNode existing = objects.get(agreementScenario ? parent(target) : target);
        if (existing == null) {
            notFound(exchange, path);
            return;
        }
        JsonNode body = json(exchange);
        if (!body.isObject()) {
            Exchanges.sendText(exchange, 400, "A JSON object is expected");
            return;
        }
        ObjectNode object = (ObjectNode) body;
        if (!agreementScenario) {
            ObjectNode merged = existing.deepCopy();
            object.properties().stream().filter(entry -> !entry.getValue().isNull()).forEach(entry -> merged.set(entry.getKey(), entry.getValue()));
            merged.put("id", existing.path("id").asString()).put("objectId", existing.path("objectId").asString());
            merged.withObjectProperty("administrativeData").put("modifiedAt", Instant.now().toEpochMilli());
            if (path.matches("/agreements/[^/]+")) {
                children(path + "/versions").stream()
                    .filter(version -> version.path("versionNumber").asInt() == existing.path("versionNumber").asInt())
                    .forEach(version -> objects.put(pathOf(version),
                        merged.deepCopy().put("id", version.path("id").asString()).put("objectId", version.path("objectId").asString())));
            }
            object = merged;
        } else {
            editAgreement(existing, parent(target));
        }
        objects.put(target, object);
        Exchanges.sendJson(exchange, 200, object);
    }

    private void delete(HttpExchange exchange, String path) throws IOException {
        if (!objects.containsKey(path) || singles.contains(path)) {
            notFound(exchange, path);
            return;
        }
        objects.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
        Exchanges.send(exchange, 204, null, null);
    }

    /**
     * Deploys, undeploys or redeploys the agreement: the task completes at once and is kept for
     * its status; the life cycle of the agreement and its latest version shows whether it is active.
     */
    private void runAgreementTask(HttpExchange exchange, String agreementPath, String action) throws IOException {
        ObjectNode agreement = objects.get(agreementPath);
        if (agreement == null || !agreementPath.matches("/agreements/[^/]+")) {
            notFound(exchange, agreementPath);
            return;
        }
        JsonNode body = json(exchange);
        boolean active = !"undeploy".equals(action);
        agreement.putObject("agreementLifeCycleMetadata").put("activated", active).put("updatedStatus", active ? "DEPLOYED" : "UNDEPLOYED");
        // the latest version shows the life cycle of the agreement
        children(agreementPath + "/versions").stream()
            .filter(version -> version.path("versionNumber").asInt() == agreement.path("versionNumber").asInt())
            .forEach(version -> version.set("agreementLifeCycleMetadata", agreement.get("agreementLifeCycleMetadata").deepCopy()));
        String message = String.format("Agreement %s %sed", agreement.path("id").asString(), action)
            + (body.has("transactionIds") ? " with " + body.path("transactionIds").size() + " transactions" : "");
        ObjectNode task = Exchanges.JSON.createObjectNode().put("taskId", UUID.randomUUID().toString());
        task.putObject("executionStatus").put("status", "COMPLETED").put("message", message);
        objects.put("/tasks/" + task.path("taskId").asString(), task);
        Exchanges.sendJson(exchange, 202, task);
    }

    /**
     * Marks the agreement and its latest version modified now; an activated agreement's life cycle
     * shows it EDITED.
     */
    private void editAgreement(ObjectNode agreement, String agreementPath) {
        if (agreement.path("agreementLifeCycleMetadata").path("activated").asBoolean()) {
            agreement.withObjectProperty("agreementLifeCycleMetadata").put("updatedStatus", "EDITED");
        }
        long now = Instant.now().toEpochMilli();
        agreement.withObjectProperty("administrativeData").put("modifiedAt", now);
        children(agreementPath + "/versions").stream()
            .filter(version -> version.path("versionNumber").asInt() == agreement.path("versionNumber").asInt())
            .forEach(version -> {
                version.withObjectProperty("administrativeData").put("modifiedAt", now);
                version.set("agreementLifeCycleMetadata", agreement.path("agreementLifeCycleMetadata").deepCopy());
            });
    }

    /**
     * Imports the uploaded archives the task input names by their upload id: each object of an
     * archive is put in place and gets a log entry by its id; the task fails when an input names no
     * uploaded archive.
     */
    private void importArchive(HttpExchange exchange) throws IOException {
        JsonNode request = json(exchange);
        ObjectNode task = Exchanges.JSON.createObjectNode().put("overallTaskStatus", "COMPLETED");
        ObjectNode logEntries = task.putObject("logEntries");
        for (JsonNode item : request.path("taskInput").values()) {
            byte[] archive = uploads.get(item.path("id").asString());
            if (archive == null) {
                task.put("overallTaskStatus", "FAILED");
                logEntries.putObject(item.path("id").asString()).put("logStatus", "FAILED").put("logMessage", "No uploaded archive is named");
                continue;
            }
            Map<String, ObjectNode> entries = new TreeMap<>(Comparator.<String>comparingInt(TpmStandIn::importRank).thenComparing(Comparator.naturalOrder()));
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.getName().endsWith(".JSON")) {
                        entries.put(entry.getName().substring(0, entry.getName().length() - ".JSON".length()), (ObjectNode) Exchanges.JSON.readTree(zip.readAllBytes()));
                    }
                }
            }
            entries.forEach((name, object) -> {
                String place = importPlace(name.substring(0, name.indexOf('/')), name.substring(name.indexOf('/') + 1), object);
                if (place != null) {
                    object.remove(List.of("ParentId", "ParentArtifactType"));
                    object.withObjectProperty("administrativeData").put("modifiedAt", Instant.now().toEpochMilli());
                    objects.put(place, object);
                    logEntries.putObject(name.substring(name.indexOf('/') + 1)).put("logStatus", "COMPLETED").put("logMessage", "Imported " + name);
                }
            });
            entries.entrySet().stream().filter(entry -> entry.getKey().startsWith("TradingPartnerAgreementV2/")).forEach(entry -> {
                String agreementPath = "/agreements/" + entry.getValue().path("versionGroupId").asString(entry.getKey().substring(entry.getKey().indexOf('/') + 1));
                objects.put(agreementPath, entry.getValue().deepCopy().put("id", agreementPath.substring("/agreements/".length())));
                ObjectNode scenario = entries.get("B2BScenarioDetails/" + entry.getValue().path("b2bScenarioDetailsId").asString());
                if (scenario != null) {
                    objects.put(agreementPath + "/b2bscenarios", scenario);
                }
            });
        }
        String taskId = UUID.randomUUID().toString();
        objects.put("/crossactions/tasks/" + taskId, task);
        Exchanges.sendJson(exchange, 202, Map.of("taskId", taskId));
    }

    /**
     * Profiles are imported first, then their systems, identifiers and parameters, then the channels
     * of the systems, then the rest.
     */
    private static int importRank(String name) {
        int rank = List.of("Company", "Subsidiary", "TradingPartner", "Communication_Partner", "SystemInstance", "Identifier", "Parameters",
            "CommunicationChannelTemplate").indexOf(name.substring(0, name.indexOf('/')));
        return rank < 0 ? Integer.MAX_VALUE : rank;
    }

    /**
     * Where an object of an archive folder goes: a profile, below its profile (ParentId,
     * ParentArtifactType) or its system, an agreement version below its agreement, a MIG or MAG
     * version or a system type; null for what is not imported (templates, B2B scenario details,
     * profile configurations).
     */
    private String importPlace(String folder, String id, ObjectNode object) {
        String parentId = object.path("ParentId").asString();
        String owner = switch (object.path("ParentArtifactType").asString()) {
            case "COMPANY" -> "/company/" + parentId;
            case "SUBSIDIARY" -> objects.keySet().stream().filter(key -> key.matches("/company/[^/]+/subsidiaries/" + Pattern.quote(parentId))).findFirst().orElse(null);
            case "SYSTEM_INSTANCE" -> objects.keySet().stream().filter(key -> key.matches(".+/systems/" + Pattern.quote(parentId))).findFirst().orElse(null);
            default -> "/partners/" + parentId;
        };
        return switch (folder) {
            case "Company" -> "/company/" + id;
            case "Subsidiary" -> "/company/" + object.path("parentCompanyId").asString("myCompany") + "/subsidiaries/" + id;
            case "TradingPartner", "Communication_Partner" -> "/partners/" + id;
            case "SystemInstance" -> owner + "/systems/" + id;
            case "Identifier" -> owner + "/identifiers/" + id;
            case "Parameters" -> owner + "/parameters/" + id;
            case "CommunicationChannelTemplate" -> owner + "/channels/" + id;
            case "TradingPartnerAgreementV2" -> "/agreements/" + object.path("versionGroupId").asString(id) + "/versions/" + id;
            case "Mig" -> "/migversions/" + id;
            case "Mag" -> "/magversions/" + id;
            case "SystemType" -> "/systemtypes/" + id;
            default -> null;
        };
    }

    /**
     * The interchanges started at or after the left bound date, at most top of them.
     */
    private void searchInterchanges(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonNode request = json(exchange);
        long leftBound = millis(request.path("leftBoundDate"));
        int top = Integer.parseInt(query.getOrDefault("top", "1000"));
        ArrayNode interchanges = Exchanges.JSON.createArrayNode();
        children("/businessdocuments/interchanges").stream()
            .filter(interchange -> millis(interchange.path("startedAt")) >= leftBound)
            .limit(top)
            .forEach(interchanges::add);
        Exchanges.sendJson(exchange, 200, interchanges);
    }

    private void activate(HttpExchange exchange, String configurationPath) throws IOException {
        ObjectNode configuration = objects.get(configurationPath);
        if (configuration == null) {
            notFound(exchange, configurationPath);
            return;
        }
        configuration.put("active", true);
        Exchanges.sendJson(exchange, 200, configuration);
    }

    /**
     * The B2B scenario details of an agreement, read by the agreement's id or one of its version
     * ids, as its B2B scenario: named by the agreement and its first business transaction, with
     * the version's administrative data, the agreement's life cycle and the direction and
     * interchange types of its template's scenario; null for no agreement.
     */
    private ObjectNode agreementScenario(String agreementOrVersionId) {
        String agreementPath = objects.keySet().stream()
            .filter(key -> key.matches("/agreements/[^/]+/versions/[^/]+") && key.endsWith("/versions/" + agreementOrVersionId))
            .map(key -> parent(parent(key))).findFirst().orElse("/agreements/" + agreementOrVersionId);
        ObjectNode agreement = objects.get(agreementPath);
        if (agreement == null || !objects.containsKey(agreementPath + "/b2bscenarios")) {
            return null;
        }
        ObjectNode version = objects.getOrDefault(agreementPath + "/versions/" + agreementOrVersionId, agreement);
        ObjectNode scenario = objects.get(agreementPath + "/b2bscenarios").deepCopy();
        JsonNode transaction = scenario.path("BusinessTransactions").path(0);
        scenario.put("objectId", agreement.path("id").asString() + "|" + transaction.path("Id").asString())
            .put("displayedName", transaction.path("TransactionProperties").path("Properties").path("Name").asString(null))
            .put("agreementId", agreement.path("id").asString()).put("agreementVersionId", agreementOrVersionId)
            .put("b2bScenarioDetailsId", scenario.path("id").asString()).put("version", version.path("version").asString(null))
            .put("activated", agreement.path("agreementLifeCycleMetadata").path("activated").asBoolean())
            .put("updateStatus", agreement.path("agreementLifeCycleMetadata").path("updatedStatus").asString("NONE"));
        scenario.set("administrativeData", version.get("administrativeData"));
        ObjectNode template = objects.get("/agreementtemplates/" + agreement.path("agreementTemplateId").asString(""));
        if (template != null) {
            children("/agreementtemplates/" + template.path("id").asString() + "/b2bscenarios/" + template.path("b2bScenarioDetailsId").asString()).stream()
                .findFirst().ifPresent(templateScenario -> List.of("direction", "senderInterchangeTypeSystem", "senderInterchangeTypeSystemVersion",
                    "receiverInterchangeTypeSystem", "receiverInterchangeTypeSystemVersion").forEach(field -> scenario.set(field, templateScenario.get(field))));
        }
        return scenario;
    }

    /**
     * The B2B scenario details of a template (its business transactions with their interchanges)
     * that also list its B2B scenarios as value: the program reads both from the same path.
     */
    private ObjectNode templateScenarios(ObjectNode template, List<ObjectNode> scenarios) {
        ObjectNode details = template.path("b2bScenarioDetails").isObject() ? (ObjectNode) template.get("b2bScenarioDetails").deepCopy() : Exchanges.JSON.createObjectNode();
        addInterchanges(details, template);
        details.set("value", Exchanges.JSON.valueToTree(scenarios));
        return details;
    }

    /**
     * Gives the first activity of each business transaction the interchanges of the template's B2B
     * scenario of the same id: the sender and receiver MIG (MIGGUID, its version as ObjectGUID) and
     * the mapping of the MAG from the sender MIG version (MAGGUID, ObjectGUID), where they are not
     * set yet.
     */
    private void addInterchanges(ObjectNode details, ObjectNode template) {
        List<ObjectNode> scenarios = template == null ? List.of()
            : children("/agreementtemplates/" + template.path("id").asString() + "/b2bscenarios/" + template.path("b2bScenarioDetailsId").asString());
        for (JsonNode transaction : details.path("BusinessTransactions").values()) {
            if (!transaction.path("BusinessTransactionActivities").path(0).isObject()) {
                continue;
            }
            ObjectNode choreography = ((ObjectNode) transaction.path("BusinessTransactionActivities").path(0))
                .withObjectProperty("ChoreographyProperties").withObjectProperty("Properties");
            JsonNode scenario = scenarios.stream().filter(item -> item.path("objectId").asString().equals(transaction.path("Id").asString()))
                .findFirst().orElse(Exchanges.JSON.createObjectNode());
            String senderMigVersion = scenario.path("senderInterchangeMigVersionId").asString(null);
            addInterchange(choreography, "SENDER_INTERCHANGE", "MIG", objects.get("/migs/" + scenario.path("senderInterchangeMigId").asString() + "/versions/" + senderMigVersion));
            addInterchange(choreography, "RECEIVER_INTERCHANGE", "MIG", objects.get("/migs/" + scenario.path("receiverInterchangeMigId").asString()
                + "/versions/" + scenario.path("receiverInterchangeMigVersionId").asString()));
            addInterchange(choreography, "MAPPING", "MAG", matching("/mags/[^/]+/versions/[^/]+").stream()
                .filter(mag -> senderMigVersion != null && senderMigVersion.equals(mag.path("sourceMigVersionId").asString())).findFirst().orElse(null));
        }
    }

    /**
     * The properties of a choreography step naming the MIG or MAG version, when there is one and
     * the step names none yet.
     */
    private static void addInterchange(ObjectNode choreography, String step, String kind, ObjectNode version) {
        ObjectNode properties = choreography.withObjectProperty(step).withObjectProperty("Properties");
        if (version != null && !properties.has(kind + "GUID")) {
            properties.put(kind + "GUID", version.path("objectId").asString()).put("ObjectGUID", version.path("id").asString())
                .put(kind + "VersionId", version.path("version").asString()).put("Label_" + kind + "Name", version.path("name").asString());
        }
    }

    /**
     * The object with its systems, identifiers, parameters and the channels of each system.
     */
    private ObjectNode aggregate(String path) {
        ObjectNode object = objects.get(path);
        ObjectNode aggregated = Exchanges.JSON.createObjectNode();
        aggregated.set("tpmObjectDetails", object);
        aggregated.set("systems", Exchanges.JSON.valueToTree(children(path + "/systems")));
        aggregated.set("identifiers", Exchanges.JSON.valueToTree(children(path + "/identifiers")));
        aggregated.set("parameters", Exchanges.JSON.valueToTree(children(path + "/parameters")));
        ObjectNode channels = aggregated.putObject("systemIdToChannels");
        for (ObjectNode system : children(path + "/systems")) {
            channels.set(system.path("id").asString(), Exchanges.JSON.valueToTree(children(path + "/systems/" + system.path("id").asString() + "/channels")));
        }
        for (String field : List.of("name", "shortName", "parentCompanyId")) {
            if (object.has(field)) {
                aggregated.set(field, object.get(field));
            }
        }
        return aggregated;
    }

    /**
     * A top-level path, a collection of the data file or one below an existing object.
     */
    private boolean isCollection(String path) {
        return path.lastIndexOf('/') == 0 || collections.contains(path) || objects.containsKey(parent(path)) && !singles.contains(parent(path));
    }

    private List<ObjectNode> children(String path) {
        List<ObjectNode> children = new ArrayList<>();
        objects.forEach((key, value) -> {
            if (key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) < 0 && !singles.contains(key)) {
                children.add(value);
            }
        });
        return children;
    }

    private List<ObjectNode> matching(String pathPattern) {
        return objects.entrySet().stream().filter(entry -> entry.getKey().matches(pathPattern)).map(Map.Entry::getValue).toList();
    }

    private String pathOf(ObjectNode object) {
        return objects.entrySet().stream().filter(entry -> entry.getValue() == object).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * The objects whose fields equal the query parameters of the same name (e.g. an adapter's direction).
     */
    private static List<ObjectNode> filter(List<ObjectNode> items, Map<String, String> query) {
        return items.stream()
            .filter(item -> query.entrySet().stream().noneMatch(entry -> item.has(entry.getKey()) && !entry.getValue().equals(item.path(entry.getKey()).asString())))
            .toList();
    }

    /**
     * The JSON body of the request; an empty body reads as an empty object.
     */
    private static JsonNode json(HttpExchange exchange) throws IOException {
        byte[] body = Exchanges.body(exchange);
        return body.length == 0 ? Exchanges.JSON.createObjectNode() : Exchanges.JSON.readTree(body);
    }

    private static long millis(JsonNode value) {
        if (value.isNumber()) {
            return value.asLong();
        }
        return value.isString() && !value.asString().isBlank() ? Instant.parse(value.asString()).toEpochMilli() : 0;
    }

    private static String key(JsonNode item) {
        return item.hasNonNull("id") ? item.path("id").asString() : item.hasNonNull("objectId") ? item.path("objectId").asString() : item.path("name").asString();
    }

    private static String parent(String path) {
        return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    }

    private static void notFound(HttpExchange exchange, String path) throws IOException {
        Exchanges.sendJson(exchange, 404, Map.of("error", Map.of("code", "NOT_FOUND", "message", "No object at " + PREFIX + path)));
    }
}
