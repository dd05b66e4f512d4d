package com.garravan.integration.tpm.entity;

/**
 * A version of a versioned Trading Partner Management object (agreement, agreement template,
 * MIG, MAG): what identifies the version to a user.
 */
public interface TpmObjectVersion {

    String getDisplayedName();

    String getVersion();
}
