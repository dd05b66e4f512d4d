package com.garravan.integration.common.entity;

/**
 * How the library authenticates against the SAP public APIs of a tenant.
 */
public enum AuthenticationType {
    BASIC,
    OAUTH
}
