package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.service.LicenseService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Licence check before test cases are created: the testing licence, or for test cases of
 * scenarios migrated from PRO to CPI, the testing or the PI to CPI migration licence.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TestCaseLicenceValidator {

    private final LicenseService licenseService;

    public void validateLicenseForTestCaseCreation(Platform platform, boolean migratedFromProToCpi, String organizationId, boolean batchMode) {
        log.debug("#validateLicenseForTestCaseCreation: platform={}, migratedFromProToCpi={}, organizationId={}", platform, migratedFromProToCpi, organizationId);
        if (migratedFromProToCpi && Platform.CPI.equals(platform)) {
            licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        } else {
            licenseService.validateTestingLicenseEndDate(organizationId, batchMode);
        }
    }
}
