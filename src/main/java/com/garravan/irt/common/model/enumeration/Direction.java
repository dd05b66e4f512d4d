package com.garravan.irt.common.model.enumeration;

/**
 * Direction of a message relative to the tested object.
 */
public enum Direction {

    INBOUND,
    OUTBOUND;
}
