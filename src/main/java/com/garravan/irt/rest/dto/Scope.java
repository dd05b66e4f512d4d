/*
 * Enumerates seven named scope constants, with no fields or behavior.
 */
package com.garravan.irt.rest.dto;

public enum Scope {
    RELEASES,
    TICKETS,
    TRANSPORT,
    TAGGING_RULE,
    COMPOSITE_LANDSCAPE,
    PARTNER_DIRECTORY,
    SECURITY_CONTENT_OBJECT
}
