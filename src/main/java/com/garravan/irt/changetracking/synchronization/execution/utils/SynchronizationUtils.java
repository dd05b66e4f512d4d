package com.garravan.irt.changetracking.synchronization.execution.utils;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

/**
 * Helpers shared by the synchronization steps.
 */
public final class SynchronizationUtils {

    private SynchronizationUtils() {
    }

    /**
     * Key of the results of one object type within one synchronization run, e.g.
     * "3f2a...:CPI_IFLOW".
     */
    public static String buildSynchronizationIdAndTrackedObjectTypeNameKey(String synchronizationId, TrackedObjectType trackedObjectType) {
        return synchronizationId + ":" + trackedObjectType.name();
    }
}
