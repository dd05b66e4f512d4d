package com.garravan.irt.ai.domain.iflow;

import java.util.List;

/**
 * Result of an iFlow search: the matched iFlows, or, when nothing matched the requested names,
 * fuzzy name candidates the user can pick from.
 */
public record IflowSearchResponse(
    List<IflowSearchResult> results,
    List<NameSuggestion> candidates
) {

    public IflowSearchResponse {
        results = results != null ? results : List.of();
        candidates = candidates != null ? candidates : List.of();
    }

    public static IflowSearchResponse empty() {
        return new IflowSearchResponse(List.of(), List.of());
    }

    /**
     * Number of matched results in this response, not a total count.
     */
    public int returnedCount() {
        return results.size();
    }
}
