package com.garravan.irt.common.model.enumeration;

/**
 * Kind of entity a record (for example an audit entry or a message run) refers to.
 */
public enum EntityType {

    MESSAGE_RUN,
    MESSAGE,
    TEST_CASE,
    TESTING_TEMPLATE,
    TESTING_TEMPLATE_RUN,
    INTEGRATION_OBJECT;
}
