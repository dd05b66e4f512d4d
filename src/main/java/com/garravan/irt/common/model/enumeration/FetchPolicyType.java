package com.garravan.irt.common.model.enumeration;

/**
 * Which messages a recording request fetches.
 */
public enum FetchPolicyType {

    FUTURE_MESSAGES,
    HISTORIC_MESSAGES,
    FETCH_CHOSEN_MESSAGE_GROUPS;
}
