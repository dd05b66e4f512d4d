package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.irt.common.model.TrackedObject;

import java.util.Comparator;
import java.util.List;

/**
 * Column-derivation helpers for {@code CLOUD_AGREEMENT} integration-object version rows.
 *
 * <p>Every method is a pure function of the supplied {@code trackedObjects}; no I/O,
 * no external dependencies.
 */
public final class AgreementVersionColumnResolver {

    private AgreementVersionColumnResolver() {
    }

    /**
     * Resolves the currently active version among non-deleted rows, preferring the highest
     * version number and then the highest revision.
     * When no version is flagged active the helper returns {@code null}.
     */
    public static TrackedObject resolveActiveVersion(List<TrackedObject> trackedObjects) {
        // Deleted and non-activated rows are dropped before ranking, so an activated but deleted
        // row is never returned; ties on version number fall back to the revision, e.g. version 3
        // revision 2 beats version 3 revision 1.
        return trackedObjects.stream()
            .filter(trackedObject -> !trackedObject.isDeleted())
            .filter(trackedObject -> trackedObject.getDeserializedAdditionalData().isActivated())
            .max(Comparator
                .comparingInt((TrackedObject agreement) -> agreement.getDeserializedAdditionalData().getVersionNumber())
                .thenComparingInt(TrackedObject::getRevision)
            )
            .orElse(null);
    }

    /**
     * Returns the version of the first alive actual row, or {@code null} when there is none.
     */
    public static String computeLatestVersion(List<TrackedObject> trackedObjects) {
        // The result depends on list order: with several alive actual rows, the first one
        // encountered wins.
        return trackedObjects.stream()
            .filter(TrackedObject::isAliveActualVersion)
            .map(TrackedObject::getVersion)
            .findFirst()
            .orElse(null);
    }
}
