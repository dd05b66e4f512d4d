package com.garravan.irt.common.model.enumeration;

/**
 * Kind of account an access token or a session belongs to.
 */
public enum AccountType {

    IRT_USER,
    SSO_USER,
    API_KEY;
}
