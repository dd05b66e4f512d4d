package com.garravan.integration.tpm.enumtypes;

/**
 * The kinds of objects Cloud TPM links to each other.
 */
public enum TpmObjectType {
    AGREEMENT,
    AGREEMENT_TEMPLATE,
    B2B_SCENARIO,
    COMPANY_PROFILE,
    SUBSIDIARY,
    TRADING_PARTNER,
    PD_PARTNER,
    MIG,
    MAG,
    CERTIFICATE
}
