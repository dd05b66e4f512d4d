package com.garravan.integration.apimgmt.client;

import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.client.BaseClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.HttpClientErrorException;

import tools.jackson.databind.JsonNode;

/**
 * Key value maps of API Management (/apiportal/api/1.0/Management.svc/KeyMapEntries and
 * KeyMapEntryValues).
 */
public class KeyMapEntriesClient extends BaseClient {

    private static final String MANAGEMENT = "/apiportal/api/1.0/Management.svc";

    public KeyMapEntriesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<KeyMapEntryMetaData> getKeyMapEntryMetaDataList(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, MANAGEMENT + "/KeyMapEntries?$format=json"), KeyMapEntriesClient::toMetaData);
    }

    /**
     * The key value map with its records; null when there is none of that name.
     */
    public KeyMapEntryMetaData getKeyMapEntryMetaData(String mapName, RequestContext requestContext) {
        try {
            return toMetaData(readODataEntity(executeGet(requestContext,
                MANAGEMENT + "/KeyMapEntries('" + encode(mapName) + "')?$expand=keyMapEntryValues&$format=json")));
        } catch (RuntimeException ex) {
            if (ex.getCause() instanceof HttpClientErrorException.NotFound) {
                return null;
            }
            throw ex;
        }
    }

    public List<KeyMapEntryValue> getKeyMapEntryValues(String mapName, RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, MANAGEMENT + "/KeyMapEntries('" + encode(mapName) + "')/keyMapEntryValues?$format=json"),
            KeyMapEntriesClient::toValue);
    }

    public Map<String, String> getKeyToValueMap(String mapName, RequestContext requestContext) {
        Map<String, String> keyToValue = new LinkedHashMap<>();
        getKeyMapEntryValues(mapName, requestContext).forEach(value -> keyToValue.put(value.getName(), value.getValue()));
        return keyToValue;
    }

    public void createNewKeyMapEntry(KeyMapEntryMetaData keyMapEntry, RequestContext requestContext) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", keyMapEntry.getName());
        body.put("scope", keyMapEntry.getScope());
        body.put("encrypted", keyMapEntry.isEncrypted());
        body.put("keyMapEntryValues", keyMapEntry.getKeyMapEntryValues() == null ? List.of() : keyMapEntry.getKeyMapEntryValues().stream()
            .map(value -> Map.of("name", value.getName(), "map_name", keyMapEntry.getName(), "value", value.getValue() == null ? "" : value.getValue()))
            .toList());
        executePost(requestContext, MANAGEMENT + "/KeyMapEntries", body);
    }

    /**
     * Deletes the key value map with all its records.
     */
    public void deleteKeyMapEntry(String mapName, RequestContext requestContext) {
        executeDelete(requestContext, MANAGEMENT + "/KeyMapEntries('" + encode(mapName) + "')");
    }

    public void addKeyMapEntryValue(String mapName, String name, String value, RequestContext requestContext) {
        executePost(requestContext, MANAGEMENT + "/KeyMapEntryValues", Map.of("map_name", mapName, "name", name, "value", value == null ? "" : value));
    }

    public void deleteKeyMapEntryValue(String mapName, String name, RequestContext requestContext) {
        executeDelete(requestContext, String.format("%s/KeyMapEntryValues(name='%s',map_name='%s')", MANAGEMENT, encode(name), encode(mapName)));
    }

    private static KeyMapEntryMetaData toMetaData(JsonNode node) {
        KeyMapEntryMetaData metaData = new KeyMapEntryMetaData();
        metaData.setName(text(node, "name"));
        metaData.setScope(text(node, "scope"));
        metaData.setEncrypted(node.path("encrypted").asBoolean());
        metaData.setKeyMapEntryValues(node.path("keyMapEntryValues").path("results").values().stream().map(KeyMapEntriesClient::toValue).toList());
        return metaData;
    }

    private static KeyMapEntryValue toValue(JsonNode node) {
        return new KeyMapEntryValue(text(node, "map_name"), text(node, "name"), text(node, "value"));
    }
}
