package com.garravan.irt.common.model.enumeration;

/**
 * Release of a PI/PO system.
 */
public enum ProSystemVersion {

    PI_7_31,
    PO_7_40,
    PO_7_50;
}
