package com.garravan.irt.common.model.enumeration;

/**
 * How ticket comments are carried over to the transports of a landscape.
 */
public enum CommentPropagationPolicy {

    PRESERVE_ORIGINAL_COMMENT,
    REPLACE_WITH_TICKET_COMMENT;
}
