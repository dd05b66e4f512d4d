package com.garravan.irt.common.model.enumeration;

/**
 * Side of a scenario where processing (for example splitting) happens.
 */
public enum ProcessingSide {

    SENDER,
    RECEIVER;
}
