/*
 * Constant set of parameter kinds used by mapping rules, with no behavior.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

public enum ParameterType {
    TECHNICAL_NAME,
    DISPLAYED_NAME,
    SENDER_URL,
    BASE_PATH,
    QUEUE_NAME,
    PID,
    DISCOVERY_CONTENT,
}
