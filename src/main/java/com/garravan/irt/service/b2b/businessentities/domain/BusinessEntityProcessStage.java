package com.garravan.irt.service.b2b.businessentities.domain;

/**
 * Stages of a business entity process.
 */
public enum BusinessEntityProcessStage {
    CREATE_BUSINESS_ENTITY,
    DELETE_BUSINESS_ENTITY,
    CREATE_COMMUNICATIONS,
    POST_SYNCHRONIZATION,
    FINISHED
}
