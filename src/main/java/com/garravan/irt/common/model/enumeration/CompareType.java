package com.garravan.irt.common.model.enumeration;

/**
 * How the messages of an integration object are compared.
 */
public enum CompareType {

    AUTO,
    MANUAL;
}
