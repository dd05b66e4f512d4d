/*
 * Holds a match count alongside a list of matched package and iFlow name pairs.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

import java.util.List;

public record FilterPreviewResponse(
    int matchedCount,
    List<MatchedIflow> matchedObjects
) {

}
