package com.garravan.irt.pro.simplequery.dto;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The software component versions of a PI/PO Enterprise Services Repository: the name of each
 * software component version by its id, and the ids of the versions each one is based on.
 */
public record SwcMappingObjectDto(
    Map<String, String> swcIdToSwcNameMap,
    Map<String, LinkedHashSet<String>> swcIdsMapping
) {
}
