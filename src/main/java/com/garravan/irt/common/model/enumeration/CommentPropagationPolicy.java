package com.garravan.irt.common.model.enumeration;

/**
 * How ticket comments are carried over to the transports of a landscape.
 */
public enum CommentPropagationPolicy {

    PRESERVE_ORIGINAL_COMMENT,
    /**
     * The comment is replaced by the technical comment built from the transport and its tickets.
     */
    REPLACE_BY_GARRAVAN_TECHNICAL_COMMENT,
    /**
     * The short technical comment is put before the original comment.
     */
    PREPEND_BY_SHORT_GARRAVAN_TECHNICAL_COMMENT;
}
