package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Stage a transport process is in, from registration to its end.
 */
public enum TransportProcessStage {
    REGISTERED,
    INITIAL_SYNCHRONIZATION_IN_PROGRESS,
    IMPORT_IN_PROGRESS,
    ROLLBACK_IN_PROGRESS,
    COMPLETION_IN_PROGRESS,
    POST_SYNCHRONIZATION_IN_PROGRESS,
    FINISHED
}
