package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Outcome of the transport of one object in a transport process.
 */
public enum TransportProcessStatus {
    OBJECT_CREATED_ON_THE_TARGET_SYSTEM,
    OBJECT_ADDED_TO_THE_CHANGELIST,
    OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM,
    OBJECT_DELETED_FROM_THE_TARGET_SYSTEM,
    HANDLED_BY_ANOTHER_TRANSPORT,
    REVERTED,
    SKIPPED,
    FAILED;

    /**
     * True when the object reached the target (created, added to a changelist, deleted or reverted).
     */
    public boolean isSuccessful() {
        return this == OBJECT_CREATED_ON_THE_TARGET_SYSTEM
            || this == OBJECT_ADDED_TO_THE_CHANGELIST
            || this == OBJECT_DELETED_FROM_THE_TARGET_SYSTEM
            || this == REVERTED;
    }
}
