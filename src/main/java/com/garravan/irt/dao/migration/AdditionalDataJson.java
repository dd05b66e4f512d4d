package com.garravan.irt.dao.migration;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Edits of the JSON stored in an additional-data column, for the data migrations: each edit
 * returns the changed JSON, or null when there was nothing to change, so that a migration updates
 * only the rows it really changed.
 */
public final class AdditionalDataJson {

    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    private AdditionalDataJson() {
    }

    /**
     * The JSON object, or an empty one for a blank column.
     */
    public static ObjectNode read(String json) {
        if (StringUtils.isBlank(json)) {
            return JSON_MAPPER.createObjectNode();
        }
        JsonNode node = JSON_MAPPER.readTree(json);
        return node instanceof ObjectNode objectNode ? objectNode : JSON_MAPPER.createObjectNode();
    }

    public static String write(JsonNode node) {
        return JSON_MAPPER.writeValueAsString(node);
    }

    /**
     * Moves the value of a field to a new name; a value already under the new name wins.
     */
    public static String renameField(String json, String oldName, String newName) {
        ObjectNode node = read(json);
        if (!node.has(oldName)) {
            return null;
        }
        JsonNode value = node.remove(oldName);
        if (!node.has(newName)) {
            node.set(newName, value);
        }
        return write(node);
    }

    /**
     * Sets a field that is absent (or null) to the value.
     */
    public static String putIfAbsent(String json, String name, Object value) {
        ObjectNode node = read(json);
        if (node.hasNonNull(name)) {
            return null;
        }
        node.set(name, JSON_MAPPER.valueToTree(value));
        return write(node);
    }

    /**
     * Sets the field to the value unless it already holds it.
     */
    public static String put(String json, String name, Object value) {
        ObjectNode node = read(json);
        JsonNode newValue = JSON_MAPPER.valueToTree(value);
        if (newValue.equals(node.get(name))) {
            return null;
        }
        node.set(name, newValue);
        return write(node);
    }
}
