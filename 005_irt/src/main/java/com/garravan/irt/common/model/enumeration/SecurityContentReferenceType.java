package com.garravan.irt.common.model.enumeration;

/**
 * Kind of security content an iFlow parameter refers to.
 */
public enum SecurityContentReferenceType {

    NONE,
    USER_CREDENTIALS,
    OAUTH2_CLIENT_CREDENTIALS,
    KEYSTORE_ENTRY;
}
