package com.garravan.integration.tpm.parser;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads values out of the JSON a MAG version is returned as.
 */
public final class MagResponseParser {

    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    private MagResponseParser() {
    }

    /**
     * The mapping type of the MAG (its "MappingType" / "mappingType" field, searched anywhere in
     * the document); null when absent or the payload is blank.
     */
    public static String parseMagMappingType(String magPayload) {
        if (StringUtils.isBlank(magPayload)) {
            return null;
        }
        JsonNode root = JSON_MAPPER.readTree(magPayload);
        JsonNode value = root.findValue("MappingType");
        if (value == null) {
            value = root.findValue("mappingType");
        }
        return value == null || value.isNull() ? null : value.asString();
    }
}
