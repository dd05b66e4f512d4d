/*
 * Soft-deletes, within one organization, the tracked objects of type CLOUD_B2B_SCENARIO whose name
 * contains a fixed marker, as a DataMigration step. processForOrganization builds criteria for the
 * organization and type, then loads the matches and filters them in memory. It flags each
 * still-active match as deleted and persists it with the same batchMode used for the search,
 * logging each one. Rows already flagged as deleted are skipped, so running the step again updates
 * nothing new.
 */
package com.garravan.irt.dao.migration.v2608;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class DeleteLegacyB2BScenarioLeftovers extends DataMigration {

    /**
     * Returned unchanged by getPropertyName; the base class receives this string as the name of
     * this migration.
     */
    private static final String PROPERTY_NAME = "legacyB2BScenarioLeftoversAreDeleted";

    /**
     * Matched with a case-sensitive String.contains anywhere in the name: "Orders::SCENARIO|2"
     * matches, while "Orders::SCENARIO" does not because it lacks the trailing pipe.
     */
    private static final String LEGACY_NAME_MARKER = "::SCENARIO|";

    private final TrackedObjectDao trackedObjectDao;

    public DeleteLegacyB2BScenarioLeftovers(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao
    ) {
        // The transaction manager, organization and property DAOs and the deployment type go to
        // DataMigration; only the tracked-object DAO is kept here.
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO));
        List<TrackedObject> scenarios = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        for (TrackedObject scenario : scenarios) {
            // Both conditions must hold; the isDeleted check keeps objects deleted earlier from
            // being written and logged again.
            if (!scenario.isDeleted() && scenario.getName().contains(LEGACY_NAME_MARKER)) {
                scenario.setDeleted(true);
                // Persists the object with the flag set; the row stays in storage, so this is a
                // soft delete.
                trackedObjectDao.update(scenario, batchMode);
                // One line per deleted object, with id, name, group and agent, so each affected
                // row can be found afterwards.
                log.info(
                    "Soft-deleted legacy pre-versioning B2B scenario tracked object {} ('{}', group {}) of agent {}: the synchronization cannot see this row, so it survived as a duplicate of the properly versioned scenario group",
                    scenario.getId(), scenario.getName(), scenario.getGroupId(), scenario.getAgentId()
                );
            }
        }
    }
}
