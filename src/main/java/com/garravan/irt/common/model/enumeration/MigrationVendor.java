package com.garravan.irt.common.model.enumeration;

import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * Tool that migrated an iFlow from PI/PO to Cloud Integration, read from the iFlow's metainfo file.
 */
public enum MigrationVendor {

    GARRAVAN,
    SAP;

    /**
     * GARRAVAN when the metainfo file names this tool, SAP when it names SAP's migration tooling,
     * null otherwise (or for a blank file).
     */
    public static MigrationVendor defineBasedOnMetainfoFile(String metainfoContent) {
        if (isBlank(metainfoContent)) {
            return null;
        }
        if (containsIgnoreCase(metainfoContent, "garravan")) {
            return GARRAVAN;
        }
        if (containsIgnoreCase(metainfoContent, "migration")) {
            return SAP;
        }
        return null;
    }
}
