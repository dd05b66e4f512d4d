package com.garravan.irt.service;

import com.garravan.irt.common.exception.LicenseExpiredException;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;

import java.time.Clock;
import java.time.LocalDate;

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
}
