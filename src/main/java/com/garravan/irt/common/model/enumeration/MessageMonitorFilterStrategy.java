package com.garravan.irt.common.model.enumeration;

/**
 * How the conditions of a message monitor filter are combined.
 */
public enum MessageMonitorFilterStrategy {

    ALL_CONDITIONS,
    ANY_CONDITION;
}
