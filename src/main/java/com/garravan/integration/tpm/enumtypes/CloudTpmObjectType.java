package com.garravan.integration.tpm.enumtypes;

/**
 * The kinds of objects read from Cloud Trading Partner Management, named as the tracked object
 * types they become.
 */
public enum CloudTpmObjectType {
    CLOUD_COMPANY_PROFILE,
    CLOUD_SUBSIDIARY,
    CLOUD_TRADING_PARTNER,
    CLOUD_COMMUNICATION_PARTNER,
    CLOUD_AGREEMENT_TEMPLATE,
    CLOUD_AGREEMENT,
    CLOUD_MIG,
    CLOUD_MAG,
    CLOUD_B2B_SCENARIO
}
