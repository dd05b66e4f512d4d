package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Why objects of a transport process were skipped, reported once per process.
 */
public enum CauseOfSkipped {
    OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM,
    OBJECT_HANDLED_BY_ANOTHER_TRANSPORT,
    OBJECT_TYPE_NOT_SUPPORTED,
    VALIDATION_FAILED
}
