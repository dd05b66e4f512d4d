package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;

import java.util.Collections;

import lombok.RequiredArgsConstructor;

/**
 * What the migration services share: the searches of the PI objects and the licence check of the object being
 * migrated.
 */
@RequiredArgsConstructor
public abstract class AbstractMigrationService {

    protected final IntegrationObjectSearchService integrationObjectSearchService;
    protected final TrackedObjectSearchService trackedObjectSearchService;
    protected final TrackedObjectDao trackedObjectDao;
    protected final LicenseService licenseService;

    /**
     * Refuses the migration of the integration object unless the organization's licence covers the PI to CPI
     * migration and is in date.
     */
    protected void validateLicenseByIntegrationObjectId(String integrationObjectId, String organizationId, boolean batchMode) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId, batchMode);
        if (integrationObject == null) {
            throw new ApplicationException(String.format("Can't find integration object by id %s", integrationObjectId));
        }
        licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
            Collections.singletonList(integrationObject.getTrackedObjectGroupId()),
            TicketType.MIGRATION,
            null,
            organizationId,
            batchMode
        );
    }
}
