package com.garravan.irt.service;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.LicenseExpiredException;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;

import java.time.Clock;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks the licence stored for an organization.
 */
@Slf4j
@Service
public class LicenseService {

    private final IrtLicenseDao irtLicenseDao;
    private final Clock clock;

    @Autowired
    public LicenseService(IrtLicenseDao irtLicenseDao) {
        this(irtLicenseDao, Clock.systemUTC());
    }

    LicenseService(IrtLicenseDao irtLicenseDao, Clock clock) {
        this.irtLicenseDao = irtLicenseDao;
        this.clock = clock;
    }

    /**
     * Refuses (LicenseExpiredException) when the organization's stored product licence has passed
     * its end date. An organization without a stored licence is not refused here; what it may use
     * is decided by the checks of each licensed feature.
     */
    public void validateLicenseEndDate(String organizationId) {
        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, false);
        if (irtLicense == null || irtLicense.getLicenseData() == null) {
            return;
        }
        if (irtLicense.getProductLicense().isExpired(LocalDate.now(clock))) {
            log.warn("the license of organization {} expired on {}", organizationId, irtLicense.getProductLicense().getValidTill());
            throw new LicenseExpiredException(String.format(
                "The license of your organization expired on %s, please renew the license",
                irtLicense.getProductLicense().getValidTill()
            ));
        }
    }

    /**
     * Licensed module that covers the B2B features (agreements, business entities, B2B scenarios).
     */
    public static final String B2B_MODULE = "B2B";

    /**
     * Refuses B2B features unless the organization holds a product licence with the B2B module
     * that has not passed its end date.
     */
    public void validateB2BLicenseEndDate(String organizationId) {
        validateModuleLicenseEndDate(organizationId, false, B2B_MODULE);
    }

    /**
     * Licensed module that covers regression testing (test cases, test runs, test suites).
     */
    public static final String TESTING_MODULE = "TESTING";

    /**
     * Licensed module that covers the PI to CPI migration.
     */
    public static final String PI_TO_CPI_MIGRATION_MODULE = "PI_TO_CPI_MIGRATION";

    /**
     * Refuses testing features unless the organization holds a product licence with the testing
     * module that has not passed its end date.
     */
    public void validateTestingLicenseEndDate(String organizationId, boolean batchMode) {
        validateModuleLicenseEndDate(organizationId, batchMode, TESTING_MODULE);
    }

    /**
     * Refuses unless the organization's licence has the testing or the PI to CPI migration module
     * and has not passed its end date (migration projects test their migrated scenarios).
     */
    public void validateTestingOrPiToCpiMigrationLicenseEndDate(String organizationId, boolean batchMode) {
        validateModuleLicenseEndDate(organizationId, batchMode, TESTING_MODULE, PI_TO_CPI_MIGRATION_MODULE);
    }

    /**
     * Refuses (LicenseException) when the organization has no stored product licence or its licence
     * has none of the given modules, and (LicenseExpiredException) when the licence has passed its
     * end date.
     */
    private void validateModuleLicenseEndDate(String organizationId, boolean batchMode, String... modules) {
        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);
        List<String> requiredModules = Arrays.asList(modules);
        if (irtLicense == null || irtLicense.getLicenseData() == null || irtLicense.getProductLicense() == null) {
            throw new LicenseException(String.format(
                "Your organization has no license for %s, please upload a license", String.join(" or ", requiredModules)
            ));
        }
        List<String> licensedModules = irtLicense.getProductLicense().getModules();
        if (licensedModules == null || licensedModules.stream().noneMatch(requiredModules::contains)) {
            throw new LicenseException(String.format(
                "The license of your organization does not include %s", String.join(" or ", requiredModules)
            ));
        }
        if (irtLicense.getProductLicense().isExpired(LocalDate.now(clock))) {
            log.warn("the license of organization {} expired on {}", organizationId, irtLicense.getProductLicense().getValidTill());
            throw new LicenseExpiredException(String.format(
                "The license of your organization for %s expired on %s, please renew the license",
                String.join(" or ", requiredModules),
                irtLicense.getProductLicense().getValidTill()
            ));
        }
    }
}
