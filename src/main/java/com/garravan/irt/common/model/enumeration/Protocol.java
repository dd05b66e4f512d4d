package com.garravan.irt.common.model.enumeration;

/**
 * Protocol used to reach an agent system.
 */
public enum Protocol {

    http,
    https;
}
