/*
 * Plain stand-in of the Integration Directory API of an SAP PI/PO system: the SOAP services
 * {Object}InService/{Object}InImplBean of the configuration objects (query, read and the changes)
 * and the change list service (create, query of the open change lists by creator, and the
 * operations on one), answering from the directory objects and change lists it keeps.
 */
package standin.pi;

import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.guid.GUID;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

import standin.http.Exchanges;

/**
 * The active directory objects keyed by object type and id element, each activated version kept
 * under its version id (VersionID, that of the version in the directory registry of the object
 * access EJB), and the open change lists with the changes (created, changed or deleted objects)
 * they collect until they are activated (applied to the active objects and to that registry) or
 * reverted. A read in the user context sees the changes of open change lists; a read naming a
 * VersionID answers that version.
 */
final class DirectoryServices {

    private static final Map<String, String> ID_ELEMENTS = Map.of(
        "CommunicationChannel", "CommunicationChannelID",
        "CommunicationParty", "PartyID",
        "BusinessComponent", "BusinessComponentID",
        "BusinessSystem", "BusinessSystemID",
        "ConfigurationScenario", "ConfigurationScenarioID",
        "IntegratedConfiguration", "IntegratedConfigurationID",
        "InterfaceDetermination", "InterfaceDeterminationID",
        "ReceiverDetermination", "ReceiverDeterminationID",
        "SenderAgreement", "SenderAgreementID",
        "ReceiverAgreement", "ReceiverAgreementID"
    );
    private static final Map<String, XiTypeId> TYPES = Map.of(
        "CommunicationChannel", XiTypeId.CHANNEL,
        "CommunicationParty", XiTypeId.PARTY,
        "BusinessComponent", XiTypeId.SERVICE,
        "BusinessSystem", XiTypeId.BUSINESS_SYSTEM_EXT_TYPE,
        "ConfigurationScenario", XiTypeId.DIRECTORY_VIEW,
        "IntegratedConfiguration", XiTypeId.ALL_IN_ONE,
        "InterfaceDetermination", XiTypeId.MAPPING_RELATION,
        "ReceiverDetermination", XiTypeId.ROUTING_RELATION,
        "SenderAgreement", XiTypeId.INBOUND_BINDING,
        "ReceiverAgreement", XiTypeId.OUTBOUND_BINDING
    );
    private static final String NAMESPACE = " xmlns:ns=\"http://sap.com/xi/BASIS\"";

    private final XiObjectStore registry;
    private final Map<String, JsonNode> active = new LinkedHashMap<>();
    private final Map<String, JsonNode> versions = new LinkedHashMap<>();
    private final Map<String, ChangeList> changeLists = new LinkedHashMap<>();

    /**
     * A store holding the objects of the data file (type name to its objects), active.
     */
    DirectoryServices(XiObjectStore registry, JsonNode initialObjects) {
        this.registry = registry;
        for (String type : initialObjects.propertyNames()) {
            initialObjects.path(type).forEach(object -> activate(type, key(type, object.path(ID_ELEMENTS.get(type))), object, null));
        }
    }

    synchronized void handle(HttpExchange exchange, String service, String user) throws IOException {
        JsonNode body = Exchanges.XML.readTree(Exchanges.text(exchange)).path("Body");
        String operation = body.propertyNames().isEmpty() ? "" : body.propertyNames().iterator().next();
        JsonNode request = body.path(operation);
        String type = service.replace("750", "");
        if (service.equals("ChangeList")) {
            changeList(exchange, operation, request, user);
        } else if (!ID_ELEMENTS.containsKey(type) || !operation.startsWith(service)) {
            AdapterEngine.sendFault(exchange, "Unknown operation " + operation + " of " + service);
        } else if (operation.equals(service + "QueryRequest")) {
            StringBuilder answer = new StringBuilder();
            active(type).values().forEach(object -> answer.append(xml(requestIdElement(type), object.path(ID_ELEMENTS.get(type)))));
            AdapterEngine.sendSoap(exchange, "<ns:" + service + "QueryResponse" + NAMESPACE + ">" + answer + "</ns:" + service + "QueryResponse>");
        } else if (operation.equals(service + "ReadRequest")) {
            StringBuilder answer = new StringBuilder();
            for (JsonNode id : elements(request.path(requestIdElement(type)))) {
                JsonNode object = request.has("VersionID") ? versions.get(key(type, id) + request.path("VersionID").asString())
                    : "User".equals(request.path("ReadContext").asString()) ? userView(key(type, id)) : active.get(key(type, id));
                answer.append(object == null ? "" : xml(service, object));
            }
            AdapterEngine.sendSoap(exchange, "<ns:" + service + "ReadResponse" + NAMESPACE + ">" + answer + "</ns:" + service + "ReadResponse>");
        } else {
            modify(exchange, service, type, operation.substring(service.length()).replace("Request", ""), request, user);
        }
    }

    /**
     * Create, Change or Delete: every object is checked first; with an error nothing changes
     * and the log holds the errors (severity 3), else the changes go to the change list of the
     * request (a new one without).
     */
    private void modify(HttpExchange exchange, String service, String type, String operation, JsonNode request, String user) throws IOException {
        boolean delete = operation.equals("Delete");
        List<JsonNode> objects = elements(request.path(delete ? requestIdElement(type) : service));
        String changeListId = request.path("ChangeListID").asString("");
        ChangeList changeList = changeListId.isEmpty() ? null : changeLists.get(changeListId);
        List<String> errors = new ArrayList<>();
        if (!changeListId.isEmpty() && (changeList == null || !changeList.user.equals(user))) {
            errors.add("Change list " + changeListId + " is not an open change list of " + user);
        }
        Map<String, JsonNode> changes = new LinkedHashMap<>();
        StringBuilder ids = new StringBuilder();
        for (JsonNode object : objects) {
            JsonNode id = delete ? object : object.path(ID_ELEMENTS.get(type));
            String key = key(type, id);
            ChangeList holder = changeLists.values().stream().filter(list -> list.changes.containsKey(key)).findFirst().orElse(null);
            boolean exists = userView(key) != null;
            if (key.endsWith("|{}")) {
                errors.add(service + " without " + ID_ELEMENTS.get(type));
            } else if (holder != null && holder != changeList) {
                errors.add(service + " " + id + " is locked in change list " + holder.id + " of " + holder.user);
            } else if (operation.equals("Create") && exists) {
                errors.add(service + " " + id + " already exists");
            } else if (!operation.equals("Create") && !exists) {
                errors.add(service + " " + id + " does not exist");
            }
            changes.put(key, delete ? null : object);
            ids.append(xml(ID_ELEMENTS.get(type), id)).append("<ObjectID>").append(objectId(key).toHexString()).append("</ObjectID>");
        }
        StringBuilder log = new StringBuilder("<LogMessageCollection>");
        if (errors.isEmpty()) {
            if (changeList == null) {
                changeList = newChangeList(service + " " + operation, user);
            }
            changeList.changes.putAll(changes);
            // the written objects are the user's versions in the change list for the object access EJB too
            changes.forEach((key, object) -> {
                if (object != null) {
                    registry.open(new XiKey(objectId(key), TYPES.get(type)), xml(type, object), user);
                }
            });
            log.append(logMessage("1", objects.size() + " objects of type " + service + " written to change list " + changeList.id));
        } else {
            errors.forEach(error -> log.append(logMessage("3", error)));
        }
        log.append("</LogMessageCollection>");
        String response = service + operation + "Response";
        AdapterEngine.sendSoap(exchange, "<ns:" + response + NAMESPACE + "><ObjectModifyID>"
            + (errors.isEmpty() ? "<ChangeListID>" + changeList.id + "</ChangeListID>" + ids : "") + "</ObjectModifyID>" + log + "</ns:" + response + ">");
    }

    private void changeList(HttpExchange exchange, String operation, JsonNode request, String user) throws IOException {
        if (operation.equals("ChangeListCreateRequest")) {
            ChangeList created = newChangeList(request.path("ChangeList").path("Name").asString(""), user);
            AdapterEngine.sendSoap(exchange, "<ns:ChangeListCreateResponse" + NAMESPACE + "><ChangeListID>" + created.id + "</ChangeListID></ns:ChangeListCreateResponse>");
            return;
        }
        if (operation.equals("ChangeListQueryRequest")) {
            // the change lists kept are the open ones: those of the creator, none for another status
            String creator = request.path("CreatedByUserAccountID").asString("");
            StringBuilder ids = new StringBuilder();
            changeLists.values().stream().filter(list -> list.user.equals(creator) && request.path("Status").asString("Open").equals("Open"))
                .forEach(list -> ids.append("<ChangeListID>").append(list.id).append("</ChangeListID>"));
            AdapterEngine.sendSoap(exchange, "<ns:ChangeListQueryResponse" + NAMESPACE + ">" + ids + "</ns:ChangeListQueryResponse>");
            return;
        }
        String id = request.path("ChangeListID").asString("");
        ChangeList changeList = changeLists.get(id);
        if (changeList == null || !changeList.user.equals(user)) {
            AdapterEngine.sendFault(exchange, "Change list " + id + " is not an open change list of " + user);
            return;
        }
        String response = operation.replace("Request", "Response");
        StringBuilder answer = new StringBuilder();
        switch (operation) {
            case "ChangeListActivateRequest" -> {
                changeList.changes.forEach((key, object) -> activate(key.substring(0, key.indexOf('|')), key, object, changeList));
                changeLists.remove(id);
                answer.append("<LogMessageCollection>").append(logMessage("1", "Change list " + changeList.name + ": " + changeList.changes.size() + " objects activated")).append("</LogMessageCollection>");
            }
            case "ChangeListRevertRequest" -> {
                changeLists.remove(id);
                changeList.changes.keySet().forEach(key -> registry.close(new XiKey(objectId(key), TYPES.get(key.substring(0, key.indexOf('|'))))));
            }
            case "ChangeListGetObjectIdentifiersRequest" -> changeList.changes.forEach((key, object) -> {
                String type = key.substring(0, key.indexOf('|'));
                JsonNode changed = object != null ? object : active.get(key);
                if (changed != null) {
                    answer.append(xml(ID_ELEMENTS.get(type), changed.path(ID_ELEMENTS.get(type))));
                }
            });
            default -> {
                AdapterEngine.sendFault(exchange, "Unknown operation " + operation + " of ChangeList");
                return;
            }
        }
        AdapterEngine.sendSoap(exchange, "<ns:" + response + NAMESPACE + ">" + answer + "</ns:" + response + ">");
    }

    /**
     * Whether an active integrated configuration or receiver determination routes messages of
     * the sender and interface.
     */
    synchronized boolean routes(String senderParty, String senderService, String interfaceName, String interfaceNamespace) {
        return active.entrySet().stream().anyMatch(entry -> {
            JsonNode id = entry.getValue().path(entry.getKey().startsWith("IntegratedConfiguration|") ? "IntegratedConfigurationID" : "ReceiverDeterminationID");
            return id.path("SenderPartyID").asString("").equals(senderParty) && id.path("SenderComponentID").asString("").equals(senderService)
                && id.path("InterfaceName").asString("").equals(interfaceName) && id.path("InterfaceNamespace").asString("").equals(interfaceNamespace);
        });
    }

    /**
     * The active objects of a type by key.
     */
    synchronized Map<String, JsonNode> active(String type) {
        Map<String, JsonNode> objects = new LinkedHashMap<>();
        active.forEach((key, object) -> {
            if (key.startsWith(type + "|")) {
                objects.put(key, object);
            }
        });
        return objects;
    }

    /**
     * The object id of a directory object, as the object access EJB knows it.
     */
    GUID objectId(String key) {
        UUID uuid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        return new GUID(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }

    /**
     * Makes the object (null: none) the active one of the key, in this store and in the registry,
     * with the administrative data of this activation (its time, and the user whose change list
     * it was; none for the objects of the data file) and the version id the registry gives it.
     */
    private void activate(String type, String key, JsonNode object, ChangeList changeList) {
        XiKey xiKey = new XiKey(objectId(key), TYPES.get(type));
        if (object == null) {
            active.remove(key);
            registry.remove(xiKey);
        } else {
            ObjectNode activated = (ObjectNode) object.deepCopy();
            ObjectNode administrativeData = activated.putObject("AdministrativeData");
            administrativeData.put("LastChangeDateTime", Instant.now().toString());
            if (changeList != null) {
                administrativeData.put("ResponsibleUserAccountID", changeList.user);
                administrativeData.put("LastChangeUserAccountID", changeList.user);
            }
            XiObject version = changeList != null ? registry.activate(xiKey, xml(type, activated), GUID.parseHexGUID(changeList.id))
                : registry.put(xiKey, xml(type, activated));
            activated.put("VersionID", version.reference().versionId().toHexString());
            versions.put(key + activated.path("VersionID").asString(), activated);
            active.put(key, activated);
        }
    }

    private JsonNode userView(String key) {
        for (ChangeList changeList : changeLists.values()) {
            if (changeList.changes.containsKey(key)) {
                return changeList.changes.get(key);
            }
        }
        return active.get(key);
    }

    private ChangeList newChangeList(String name, String user) {
        ChangeList changeList = new ChangeList(UUID.randomUUID().toString().replace("-", ""), name, user);
        changeLists.put(changeList.id, changeList);
        return changeList;
    }

    private static String requestIdElement(String type) {
        return type.startsWith("Business") ? "CommunicationComponentID" : ID_ELEMENTS.get(type);
    }

    /**
     * type|the non-blank values of the id element by path: ids written with or without empty
     * elements are the same.
     */
    private static String key(String type, JsonNode id) {
        Map<String, String> values = new TreeMap<>();
        flatten("", id, values);
        return type + "|" + values;
    }

    private static void flatten(String path, JsonNode node, Map<String, String> values) {
        if (node.isValueNode() && !node.asString().isBlank()) {
            values.put(path, node.asString());
        }
        for (String name : node.propertyNames()) {
            flatten(path + "/" + name, node.path(name), values);
        }
    }

    /**
     * The node as an XML element of the name (written inside a wrapper: an object node with a
     * single member written as root would lose its own name).
     */
    private static String xml(String name, JsonNode node) {
        ObjectNode wrapper = Exchanges.JSON.createObjectNode();
        wrapper.set(name, node);
        return Exchanges.XML.writeValueAsString(wrapper);
    }

    private static List<JsonNode> elements(JsonNode node) {
        List<JsonNode> result = new ArrayList<>();
        if (node.isArray()) {
            node.forEach(result::add);
        } else if (!node.isMissingNode() && !node.isNull()) {
            result.add(node);
        }
        return result;
    }

    private static String logMessage(String severity, String text) {
        return "<LogMessage><SeverityCode>" + severity + "</SeverityCode><Message>" + PiHttpStandIn.escape(text) + "</Message></LogMessage>";
    }

    /**
     * An open change list: its id, name, owner and changes by object key (null: deleted).
     */
    private static final class ChangeList {
        private final String id;
        private final String name;
        private final String user;
        private final Map<String, JsonNode> changes = new LinkedHashMap<>();

        private ChangeList(String id, String name, String user) {
            this.id = id;
            this.name = name;
            this.user = user;
        }
    }
}
