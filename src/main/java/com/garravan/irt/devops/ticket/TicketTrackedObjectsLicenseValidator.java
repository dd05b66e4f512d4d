/*
 * Checks the license before tracked objects are used with a ticket on a landscape. If any object
 * is in the CLOUD_TPM registry, the organization's B2B license end date is checked first. The
 * object ids that count are then passed, with the ticket type and landscape, to the license
 * service. On non-binary CPI and API management landscapes, virtual objects are removed by name
 * before that call.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TicketTrackedObjectsLicenseValidator {

    private final LandscapeDao landscapeDao;
    private final LicenseService licenseService;
    private final String apiManagementVirtualObjectPrefix;

    /**
     * The prefix comes from configuration, defaults to Z_, and is used only when the landscape
     * platform is API_MANAGEMENT.
     */
    public TicketTrackedObjectsLicenseValidator(LandscapeDao landscapeDao,
                                                LicenseService licenseService,
                                                @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}")
                                                String apiManagementVirtualObjectPrefix) {
        this.landscapeDao = landscapeDao;
        this.licenseService = licenseService;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    /**
     * The B2B end-date check runs before the per-object license validation, and it runs at most
     * once per call.
     */
    public void validateTrackedObjectsLicense(List<TrackedObject> trackedObjects, TicketType ticketType,
                                              String landscapeId, String organizationId, boolean batchMode) {
        validateB2BLicenseEndDateIfAnyTpmObjects(trackedObjects, organizationId, batchMode);

        List<String> trackedObjectIdsToValidate = getTrackedObjectIdsToValidate(
            trackedObjects, landscapeId, organizationId, batchMode
        );

        licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
            trackedObjectIdsToValidate, ticketType, landscapeId, organizationId, batchMode
        );
    }

    /**
     * Binary landscapes validate every object id. Non-binary landscapes drop objects whose name
     * appears in the platform's virtual-object name set, and platforms other than CPI and
     * API_MANAGEMENT drop nothing. Because matching is by name, any object sharing a virtual
     * object's name is excluded too.
     */
    private List<String> getTrackedObjectIdsToValidate(List<TrackedObject> trackedObjects, String landscapeId,
                                                       String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);

        if (!landscape.isBinary()) {
            Set<String> trackedObjectNamesToSkip;

            switch (landscape.getPlatform()) {
                case CPI:
                    trackedObjectNamesToSkip = CpiTransportConfigurationUtils.getNamesOfVirtualObjects(
                        landscape.getLandscapeItems(), trackedObjects
                    );
                    break;
                case API_MANAGEMENT:
                    trackedObjectNamesToSkip = ApiManagementTransportUtils.getNamesOfVirtualObjects(
                        trackedObjects, apiManagementVirtualObjectPrefix
                    );
                    break;
                default:
                    trackedObjectNamesToSkip = new HashSet<>();
            }

            List<String> trackedObjectIdsToValidate = new ArrayList<>();
            for (TrackedObject trackedObject : trackedObjects) {
                if (!trackedObjectNamesToSkip.contains(trackedObject.getName())) {
                    trackedObjectIdsToValidate.add(trackedObject.getId());
                }
            }

            return trackedObjectIdsToValidate;
        } else {
            return trackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList());
        }
    }

    /**
     * A single CLOUD_TPM object triggers one organization-level check. An empty list triggers
     * none.
     */
    private void validateB2BLicenseEndDateIfAnyTpmObjects(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        boolean hasB2bObject = trackedObjects.stream().anyMatch(trackedObject -> RegistryType.CLOUD_TPM == trackedObject.getRegistryType());
        if (hasB2bObject) {
            licenseService.validateB2BLicenseEndDate(organizationId, batchMode);
        }
    }

}
