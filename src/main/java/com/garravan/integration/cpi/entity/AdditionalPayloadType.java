package com.garravan.integration.cpi.entity;

/**
 * Where an additional payload of a message lives: a message store entry, an MPL attachment or
 * a data store entry.
 */
public enum AdditionalPayloadType {
    PERSISTED_MESSAGE,
    MPL_ATTACHMENT,
    DATA_STORE_ENTRY
}
