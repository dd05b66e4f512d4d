package com.garravan.irt.common.model.monitoring;

/**
 * What still has to be done with a monitored message after it was registered.
 */
public enum PostProcessingStatus {

    REQUIRES_PAYLOAD_DOWNLOADING,
    PAYLOAD_DOWNLOADED,
    PROCESSED,
    FAILED
}
