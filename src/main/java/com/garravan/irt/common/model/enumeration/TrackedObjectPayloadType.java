package com.garravan.irt.common.model.enumeration;

/**
 * Kind of payload stored for a tracked object.
 */
public enum TrackedObjectPayloadType {

    DEFAULT_IFLOW_CONFIGURATION_PAYLOAD;
}
