/*
 * Holds two maps keyed by SWC id, one giving each SWC's name and one giving an ordered set of
 * mapped ids. Both are parsed from a JSON byte payload through one shared static mapper.
 */
package com.garravan.irt.dao.dto;

import java.util.LinkedHashSet;
import java.util.Map;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public record SwcMappingObjectDto(
        Map<String, String> swcIdToSwcNameMap,
        Map<String, LinkedHashSet<String>> swcIdsMapping
) {
    /**
     * Content after the first JSON value is ignored rather than failing the parse.
     */
    private static final ObjectMapper JSON_MAPPER = JsonMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
        .build();

    public static SwcMappingObjectDto parseFromPayload(byte[] payload) {
        return JSON_MAPPER.readValue(payload, SwcMappingObjectDto.class);
    }
}
