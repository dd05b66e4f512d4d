package com.garravan.irt.common.model.ctt.tag;

/**
 * What a (technical) tag is used for.
 */
public enum TagScope {

    GENERAL,
    TAGGING_RULE,
    NAMING_CONVENTION_RULE,
    TRANSPORT_DENYING_RULE
}
