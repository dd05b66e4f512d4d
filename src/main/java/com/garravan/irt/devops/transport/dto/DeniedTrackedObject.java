package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.TrackedObject;

/**
 * A tracked object whose transport is denied, with the reason.
 */
public record DeniedTrackedObject(TrackedObject trackedObject, String reason) {
}
