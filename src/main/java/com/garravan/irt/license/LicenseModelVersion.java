package com.garravan.irt.license;

/**
 * Version of the licence data model a licence was issued with; newer versions add fields.
 */
public enum LicenseModelVersion {

    V1,
    V2;

    public static LicenseModelVersion getLatestVersion() {
        LicenseModelVersion[] versions = values();
        return versions[versions.length - 1];
    }
}
