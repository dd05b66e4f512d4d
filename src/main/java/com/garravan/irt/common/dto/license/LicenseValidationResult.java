package com.garravan.irt.common.dto.license;

/**
 * Outcome of a licence check; errorMessage is set when the licence is not valid.
 */
public record LicenseValidationResult(boolean valid, String errorMessage) {

    public static LicenseValidationResult validResult() {
        return new LicenseValidationResult(true, null);
    }

    public static LicenseValidationResult invalidResult(String errorMessage) {
        return new LicenseValidationResult(false, errorMessage);
    }
}
