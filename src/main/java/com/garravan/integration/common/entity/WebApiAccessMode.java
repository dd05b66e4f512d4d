package com.garravan.integration.common.entity;

/**
 * How the library logs on to the SAP web UI API of a Cloud Integration tenant.
 */
public enum WebApiAccessMode {
    S_USER,
    CUSTOM_IDP,
    SAP_PASSPORT
}
