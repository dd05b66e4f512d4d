package com.garravan.irt.devops.transport.creationprocess.api.event;

import java.util.List;

/**
 * Published when a start-transports process ends: the created transport ids on success, the
 * error message on failure.
 */
public record TransportsCreationCompletedEvent(
    List<String> createdTransportIds,
    String replicationProcessId,
    String organizationId,
    String errorMessage
) {

    public boolean isSuccessful() {
        return errorMessage == null;
    }
}
