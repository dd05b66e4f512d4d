package com.garravan.irt.common.model.enumeration;

/**
 * State of one item of a transport.
 */
public enum TransportItemStatus {

    SOURCE,
    NOT_IMPORTED_YET,
    IMPORTED_SUCCESSFULLY,
    SKIPPED,
    SKIPPED_BECAUSE_ALREADY_EXIST,
    HANDLED_BY_ANOTHER_TRANSPORT,
    SYNCHRONIZATION_REQUIRED,
    REVERTED;
}
