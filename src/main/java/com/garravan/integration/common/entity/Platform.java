package com.garravan.integration.common.entity;

/**
 * The kind of SAP system a request context points at.
 */
public enum Platform {
    CPI,
    PRO,
    API_MANAGEMENT,
    API_HUB
}
