package com.garravan.irt.common.model.enumeration;

/**
 * Kind of temporary token handed to the web client.
 */
public enum TemporaryTokenType {

    OBJECTS_COMPARISON_TOKEN,
    ORGANIZATION_ID_AND_OBJECT_ID_TOKEN,
    VALUES_COLLECTION_TOKEN;
}
