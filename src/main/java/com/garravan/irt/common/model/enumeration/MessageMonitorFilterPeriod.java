package com.garravan.irt.common.model.enumeration;

/**
 * Time window of a message monitor filter.
 */
public enum MessageMonitorFilterPeriod {

    LAST_HOUR,
    LAST_24_HOURS,
    LAST_7_DAYS,
    LAST_30_DAYS,
    CUSTOM;
}
