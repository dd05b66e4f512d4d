package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Accumulator for MIG/MAG references of B2B objects that point to versions no longer existing
 * in the Integration Suite.
 * <p>
 * It is advisory-agnostic: callers pass the advisory type (MIG or MAG), so both advisory kinds
 * are reported through the same type.
 * </p>
 */
public class MissingIntegrationAdvisoryReferenceCollector {

    /**
     * Fixed heading placed before the references in both message formats.
     */
    private static final String INTRO =
        "Some B2B objects reference MIG or MAG versions that no longer exist on the Integration Suite "
            + "(they were likely deleted). The B2B transport cannot continue. "
            + "Update or adjust the affected objects, then try again:";

    /**
     * Kept in insertion order, and duplicates are kept, so each reference appears once per
     * recording.
     */
    private final List<MissingIntegrationAdvisoryReference> references = new ArrayList<>();

    /**
     * Records one missing reference: the artifact {@code referencingObjectName} of
     * {@code referencingObjectType} points at a MIG/MAG version ({@code integrationAdvisoryType},
     * {@code missingVersionId}) that no longer exists in the Integration Suite.
     */
    public void recordMissingReference(
        TrackedObjectType referencingObjectType,
        String referencingObjectName,
        TrackedObjectType integrationAdvisoryType,
        String missingVersionId
    ) {
        references.add(new MissingIntegrationAdvisoryReference(
            referencingObjectType, referencingObjectName, integrationAdvisoryType, missingVersionId));
    }

    /** True when no missing advisory references were recorded. */
    public boolean isEmpty() {
        return references.isEmpty();
    }

    /**
     * Single-line user-facing message with the references joined by {@code ; }.
     */
    public String buildSingleLineMessage() {
        // Intro, a space, then references joined by "; ". When nothing was recorded, the result is
        // the intro followed by a trailing space.
        return INTRO + " " + String.join("; ", formatReferences());
    }

    /**
     * Multi-line user-facing message (one bullet per reference).
     */
    public String buildMultiLineMessage() {
        // Each reference goes on its own line prefixed with "- ". For example, two references give
        // the intro followed by two bullet lines.
        StringBuilder message = new StringBuilder(INTRO);
        for (String reference : formatReferences()) {
            message.append("\n- ").append(reference);
        }
        return message.toString();
    }

    private List<String> formatReferences() {
        List<String> formattedReferences = new ArrayList<>();
        for (MissingIntegrationAdvisoryReference reference : references) {
            // Produces text like: <type title> 'name' references missing MIG 'versionId'.
            formattedReferences.add(
                "%s '%s' references missing %s '%s'".formatted(
                    reference.referencingObjectType().getTitle(),
                    reference.referencingObjectName(),
                    integrationAdvisoryAbbreviation(reference.integrationAdvisoryType()),
                    reference.missingVersionId()
                )
            );
        }
        return formattedReferences;
    }

    private static String integrationAdvisoryAbbreviation(TrackedObjectType integrationAdvisoryType) {
        return switch (integrationAdvisoryType) {
            case CLOUD_MIG -> "MIG";
            case CLOUD_MAG -> "MAG";
            // Types other than MIG or MAG fall back to their title, so the method never throws for
            // an unexpected type.
            default -> integrationAdvisoryType.getTitle();
        };
    }

    private record MissingIntegrationAdvisoryReference(
        TrackedObjectType referencingObjectType,
        String referencingObjectName,
        TrackedObjectType integrationAdvisoryType,
        String missingVersionId
    ) {
    }
}
