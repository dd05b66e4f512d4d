package com.garravan.integration.common.entity;

/**
 * The SAP BTP environment a cloud tenant runs in.
 */
public enum CloudPlatformType {
    NEO,
    CLOUD_FOUNDRY
}
