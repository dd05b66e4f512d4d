package com.garravan.irt.common.model.enumeration;

/**
 * Kind of security content an iFlow parameter refers to.
 */
public enum SecurityContentReferenceType {

    NONE("None"),
    USER_CREDENTIALS("User Credentials"),
    OAUTH2_CLIENT_CREDENTIALS("OAuth2 Client Credentials"),
    KEYSTORE_ENTRY("Keystore Entry");

    private final String name;

    SecurityContentReferenceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
