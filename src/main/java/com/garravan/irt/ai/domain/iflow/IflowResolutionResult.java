package com.garravan.irt.ai.domain.iflow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of resolving an iFlow given by id or name to a single tracked object id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IflowResolutionResult {

    private Status status;
    private String resolvedId;
    private List<NameSuggestion> candidates;

    public static IflowResolutionResult resolved(String resolvedId) {
        return new IflowResolutionResult(Status.RESOLVED, resolvedId, List.of());
    }

    public static IflowResolutionResult notFound() {
        return new IflowResolutionResult(Status.NOT_FOUND, null, List.of());
    }

    public static IflowResolutionResult invalidInput() {
        return new IflowResolutionResult(Status.INVALID_INPUT, null, List.of());
    }

    public static IflowResolutionResult disambiguationRequired(List<NameSuggestion> candidates) {
        return new IflowResolutionResult(Status.DISAMBIGUATION_REQUIRED, null, candidates);
    }

    /**
     * How the lookup ended.
     */
    public enum Status {
        RESOLVED,
        NOT_FOUND,
        INVALID_INPUT,
        DISAMBIGUATION_REQUIRED
    }
}
