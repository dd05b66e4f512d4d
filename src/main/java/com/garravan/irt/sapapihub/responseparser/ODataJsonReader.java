package com.garravan.irt.sapapihub.responseparser;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads the OData (V2) JSON answers of the SAP API Business Hub: entities under d.results, d or
 * value.
 */
final class ODataJsonReader {

    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    private ODataJsonReader() {
    }

    static JsonNode read(String body) {
        return JSON_MAPPER.readTree(body == null || body.isBlank() ? "{}" : body);
    }

    /**
     * The entities of a collection answer (or of an expanded navigation property).
     */
    static List<JsonNode> results(JsonNode node) {
        List<JsonNode> results = new ArrayList<>();
        if (node == null || node.isMissingNode() || node.isNull()) {
            return results;
        }
        JsonNode collection = node.has("d") ? node.get("d") : node;
        if (collection.has("results")) {
            collection = collection.get("results");
        } else if (collection.has("value")) {
            collection = collection.get("value");
        }
        if (collection.isArray()) {
            collection.forEach(results::add);
        } else if (collection.isObject() && !collection.isEmpty()) {
            results.add(collection);
        }
        return results;
    }

    /**
     * The single entity of an answer.
     */
    static JsonNode entity(JsonNode node) {
        return node.has("d") ? node.get("d") : node;
    }

    /**
     * The text of the first of the given fields the entity has.
     */
    static String text(JsonNode entity, String... fieldNames) {
        for (String fieldName : fieldNames) {
            JsonNode value = entity.get(fieldName);
            if (value != null && !value.isNull()) {
                return value.asString();
            }
        }
        return null;
    }
}
