package com.garravan.irt.common.model.enumeration;

/**
 * Whether a Cloud Connector is reachable for a migrated scenario.
 */
public enum CloudConnectorAvailability {

    AVAILABLE,
    NOT_AVAILABLE;
}
