package com.garravan.integration.cpi.entity.cpi_api_package;

import java.util.Arrays;

/**
 * The edit mode of an integration package in the workspace.
 */
public enum IntegrationPackageMode {
    EDIT_ALLOWED,
    READ_ONLY,
    CONFIGURE_ONLY;

    /**
     * The constant with this name (any case); an unknown value counts as EDIT_ALLOWED.
     */
    public static IntegrationPackageMode fromValue(String value) {
        return Arrays.stream(values()).filter(mode -> mode.name().equalsIgnoreCase(value)).findFirst().orElse(EDIT_ALLOWED);
    }
}
