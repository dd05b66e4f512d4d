package com.garravan.irt.service;

import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.LicenseExpiredException;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.LicenseSignatureVerifier;
import com.garravan.irt.license.ObjectLicense;

import java.time.Clock;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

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
    private final LicenseSignatureVerifier licenseSignatureVerifier;
    private final Clock clock;

    @Autowired
    public LicenseService(IrtLicenseDao irtLicenseDao, LicenseSignatureVerifier licenseSignatureVerifier) {
        this(irtLicenseDao, licenseSignatureVerifier, Clock.systemUTC());
    }

    LicenseService(IrtLicenseDao irtLicenseDao, LicenseSignatureVerifier licenseSignatureVerifier, Clock clock) {
        this.irtLicenseDao = irtLicenseDao;
        this.licenseSignatureVerifier = licenseSignatureVerifier;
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
        validateModuleLicenseEndDate(organizationId, true, batchMode, modules);
    }

    /**
     * The check above; with throwExceptionIfNotValid false a refusal is returned as an invalid
     * result with its message instead of thrown.
     */
    private LicenseValidationResult validateModuleLicenseEndDate(String organizationId, boolean throwExceptionIfNotValid,
                                                                 boolean batchMode, String... modules) {
        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);
        List<String> requiredModules = Arrays.asList(modules);
        LicenseException refusal = null;
        if (irtLicense == null || irtLicense.getLicenseData() == null || irtLicense.getProductLicense() == null) {
            refusal = new LicenseException(String.format(
                "Your organization has no license for %s, please upload a license", String.join(" or ", requiredModules)
            ));
        } else if (irtLicense.getProductLicense().getModules() == null
            || irtLicense.getProductLicense().getModules().stream().noneMatch(requiredModules::contains)) {
            refusal = new LicenseException(String.format(
                "The license of your organization does not include %s", String.join(" or ", requiredModules)
            ));
        } else if (irtLicense.getProductLicense().isExpired(LocalDate.now(clock))) {
            log.warn("the license of organization {} expired on {}", organizationId, irtLicense.getProductLicense().getValidTill());
            refusal = new LicenseExpiredException(String.format(
                "The license of your organization for %s expired on %s, please renew the license",
                String.join(" or ", requiredModules),
                irtLicense.getProductLicense().getValidTill()
            ));
        }
        if (refusal == null) {
            return new LicenseValidationResult(true, null);
        }
        if (throwExceptionIfNotValid) {
            throw refusal;
        }
        return new LicenseValidationResult(false, refusal.getMessage());
    }

    /**
     * Refuses (LicenseException) a licence that is missing, carries no product licence or is not
     * signed by the licence server, and (LicenseExpiredException) one that has passed its end
     * date. The synchronization runs this check on the organization's licence before it starts.
     */
    public void validateLicenseAndThrowExceptionIfNotValid(IrtLicense irtLicense) {
        if (irtLicense == null || irtLicense.getLicenseData() == null || irtLicense.getProductLicense() == null) {
            throw new LicenseException("Your organization has no license, please upload a license");
        }
        if (!licenseSignatureVerifier.isSignatureValid(irtLicense.getProductLicense())) {
            throw new LicenseException("The license of your organization is not valid, please upload a valid license");
        }
        if (irtLicense.getProductLicense().isExpired(LocalDate.now(clock))) {
            log.warn("the license of organization {} expired on {}", irtLicense.getOrganizationId(), irtLicense.getProductLicense().getValidTill());
            throw new LicenseExpiredException(String.format(
                "The license of your organization expired on %s, please renew the license",
                irtLicense.getProductLicense().getValidTill()
            ));
        }
    }

    /**
     * Licensed module that covers DevOps (tickets, tracked objects and their transports).
     */
    public static final String DEVOPS_MODULE = "DEVOPS";

    /**
     * Refuses attaching the given tracked objects to a ticket of the given type unless the
     * organization's licence covers that ticket type and has not passed its end date: migration
     * tickets need the PI to CPI migration module, all others the DevOps module.
     */
    public void validateDevOpsOrMigrationObjectLicense(
        List<TrackedObject> trackedObjects,
        TicketType ticketType,
        String landscapeId,
        String organizationId,
        boolean batchMode
    ) {
        if (trackedObjects == null || trackedObjects.isEmpty()) {
            return;
        }
        log.debug("checking the license of organization {} for {} object(s) of landscape {}", organizationId, trackedObjects.size(), landscapeId);
        if (ticketType == TicketType.MIGRATION) {
            validateModuleLicenseEndDate(organizationId, batchMode, PI_TO_CPI_MIGRATION_MODULE);
        } else {
            validateModuleLicenseEndDate(organizationId, batchMode, DEVOPS_MODULE);
        }
    }

    /**
     * Refuses running or listing the given test cases unless the organization's licence has the
     * testing or the PI to CPI migration module and has not passed its end date.
     */
    public void validateTestingObjectLicense(List<TestCase> testCases, String organizationId, boolean batchMode) {
        if (testCases == null || testCases.isEmpty()) {
            return;
        }
        validateModuleLicenseEndDate(organizationId, batchMode, TESTING_MODULE, PI_TO_CPI_MIGRATION_MODULE);
    }

    /**
     * Refuses running test cases on systems of the given platforms unless the organization's
     * licence has the testing or the PI to CPI migration module and has not passed its end date.
     */
    public void validateTestCaseRunning(String organizationId, Set<Platform> platforms, boolean batchMode) {
        log.debug("checking the testing license of organization {} for platforms {}", organizationId, platforms);
        validateModuleLicenseEndDate(organizationId, batchMode, TESTING_MODULE, PI_TO_CPI_MIGRATION_MODULE);
    }

    /**
     * Test cases migrated from PI to CPI may run under the PI to CPI migration module; every other
     * test case needs the testing module.
     */
    public void validateParticularTestCasesRunning(String organizationId, List<TestCase> testCases, boolean batchMode) {
        if (testCases == null || testCases.isEmpty()) {
            return;
        }
        boolean onlyMigratedTestCases = testCases.stream()
            .allMatch(testCase -> testCase.getDeserializedAdditionalData() != null && testCase.getDeserializedAdditionalData().isMigratedFromProToCpi());
        if (onlyMigratedTestCases) {
            validateModuleLicenseEndDate(organizationId, batchMode, TESTING_MODULE, PI_TO_CPI_MIGRATION_MODULE);
        } else {
            validateModuleLicenseEndDate(organizationId, batchMode, TESTING_MODULE);
        }
    }

    /**
     * Licensed module that covers the documentation reports (scenario and migration overviews).
     */
    public static final String DOCUMENTATION_MODULE = "DOCUMENTATION";

    /**
     * Licensed module that covers the Git integration of transports.
     */
    public static final String GIT_INTEGRATION_MODULE = "GIT_INTEGRATION";

    /**
     * Licensed module that covers the replication of objects between systems.
     */
    public static final String REPLICATION_MODULE = "REPLICATION";

    public void validateB2BLicenseEndDate(String organizationId, boolean batchMode) {
        validateModuleLicenseEndDate(organizationId, batchMode, B2B_MODULE);
    }

    public void validateDevOpsLicenseEndDate(String organizationId, boolean batchMode) {
        validateModuleLicenseEndDate(organizationId, batchMode, DEVOPS_MODULE);
    }

    public void validateMigrationLicenseEndDate(String organizationId, boolean batchMode) {
        validateModuleLicenseEndDate(organizationId, batchMode, PI_TO_CPI_MIGRATION_MODULE);
    }

    public void validateGitIntegrationLicenseEndDate(String organizationId, boolean batchMode) {
        validateModuleLicenseEndDate(organizationId, batchMode, GIT_INTEGRATION_MODULE);
    }

    public void validateReplicationLicenseEndDate(String organizationId, boolean batchMode) {
        validateModuleLicenseEndDate(organizationId, batchMode, REPLICATION_MODULE);
    }

    /**
     * Refuses unless the licence has the DevOps or the documentation module and is in date; with
     * throwExceptionIfNotValid false the refusal comes back as an invalid result.
     */
    public LicenseValidationResult validateDevOpsOrDocumentationLicenseEndDate(String organizationId, boolean throwExceptionIfNotValid,
                                                                               boolean batchMode) {
        return validateModuleLicenseEndDate(organizationId, throwExceptionIfNotValid, batchMode, DEVOPS_MODULE, DOCUMENTATION_MODULE);
    }

    /**
     * Refuses unless the licence has the PI to CPI migration or the documentation module and is
     * in date; with throwExceptionIfNotValid false the refusal comes back as an invalid result.
     */
    public LicenseValidationResult validatePiToCpiMigrationOrDocumentationLicenseEndDate(String organizationId, boolean throwExceptionIfNotValid,
                                                                                         boolean batchMode) {
        return validateModuleLicenseEndDate(organizationId, throwExceptionIfNotValid, batchMode, PI_TO_CPI_MIGRATION_MODULE, DOCUMENTATION_MODULE);
    }

    /**
     * The check of validateDevOpsOrMigrationObjectLicense for tracked objects given by id.
     */
    public void validateDevOpsOrMigrationObjectLicenseByObjectIds(
        List<String> trackedObjectIds,
        TicketType ticketType,
        String landscapeId,
        String organizationId,
        boolean batchMode
    ) {
        if (trackedObjectIds == null || trackedObjectIds.isEmpty()) {
            return;
        }
        log.debug("checking the license of organization {} for {} object(s) of landscape {}", organizationId, trackedObjectIds.size(), landscapeId);
        if (ticketType == TicketType.MIGRATION) {
            validateModuleLicenseEndDate(organizationId, batchMode, PI_TO_CPI_MIGRATION_MODULE);
        } else {
            validateModuleLicenseEndDate(organizationId, batchMode, DEVOPS_MODULE);
        }
    }

    /**
     * Whether the licence is usable: a product licence is stored, signed by the licence server
     * and not past its end date.
     */
    public boolean validateLicense(IrtLicense irtLicense) {
        if (irtLicense == null || irtLicense.getLicenseData() == null || irtLicense.getProductLicense() == null) {
            return false;
        }
        return !irtLicense.getProductLicense().isExpired(LocalDate.now(clock))
            && licenseSignatureVerifier.isSignatureValid(irtLicense.getProductLicense());
    }

    /**
     * Whether every object licence names its object and module, was issued for the given licence
     * model version, is in date and carries a valid signature of the licence server. An empty list
     * is not valid.
     */
    public boolean validateObjectLicenses(List<ObjectLicense> objectLicenses, LicenseModelVersion licenseModelVersion) {
        if (objectLicenses == null || objectLicenses.isEmpty()) {
            return false;
        }
        LocalDate today = LocalDate.now(clock);
        for (ObjectLicense objectLicense : objectLicenses) {
            if (objectLicense == null
                || objectLicense.getLicenseId() == null
                || objectLicense.getObjectId() == null
                || objectLicense.getModule() == null
                || objectLicense.getLicenseModelVersion() != licenseModelVersion
                || (objectLicense.getValidTill() != null && today.isAfter(objectLicense.getValidTill()))
                || !licenseSignatureVerifier.isSignatureValid(objectLicense)) {
                log.warn("object license {} is not valid", objectLicense);
                return false;
            }
        }
        return true;
    }
}
