/*
 * Moves each organization's retention period from the alertsLifeTimePeriod property into a
 * JSON-valued alertsRetentionConfig property. processForOrganization reads the old property and
 * deletes it. It then builds an AlertsRetentionConfig that carries only the old value, serializes
 * it, and inserts the JSON under the new name. The batch flag is passed to every PropertyDao call.
 */
package com.garravan.irt.dao.migration.v2504;

import com.garravan.irt.common.model.AlertsRetentionConfig;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Migrates organization retention settings from the legacy single property
 * {@code alertsLifeTimePeriod} to the new {@code alertsRetentionConfig} JSON property.
 */
@Slf4j
@Service
public class MigrateToAlertsRetentionConfig extends DataMigration {

    /**
     * Alphabetical sorting is disabled, so the JSON fields follow the order Jackson takes from
     * AlertsRetentionConfig rather than being sorted by name.
     */
    private static final ObjectMapper jsonMapper = JsonMapper.builder()
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .build();

    private static final String PROPERTY_NAME = "migrateToAlertsRetentionConfig";

    private static final String OLD_PROPERTY = "alertsLifeTimePeriod";
    private static final String NEW_PROPERTY = "alertsRetentionConfig";

    public MigrateToAlertsRetentionConfig(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, OLD_PROPERTY, batchMode);

        // A missing old property means there is nothing to migrate. Because the old row is deleted
        // below, a repeated run for the same organization also ends here.
        if (Objects.isNull(property)) {
            log.debug("{} doesn't exist, will skip migration", OLD_PROPERTY);
            return;
        }

        // The old row is removed before the new one is written. If serialization below throws, the
        // exception carries the organization id and the insert is never reached.
        propertyDao.deleteByOrganizationIdAndName(organizationId, OLD_PROPERTY, batchMode);

        AlertsRetentionConfig alertsRetentionConfig = new AlertsRetentionConfig();

        // Only the period is carried over, as the old property's raw string value, and both limits
        // are set to null explicitly. For example, an old value of 30 becomes a config with
        // lifetime 30 and no count or size limit.
        alertsRetentionConfig.setAlertsLifeTimePeriod(property.getValue());
        alertsRetentionConfig.setMaxAlertsCount(null);
        alertsRetentionConfig.setMaxTotalAttachmentSize(null);

        String json;
        try {
            json = jsonMapper.writeValueAsString(alertsRetentionConfig);
        } catch (JacksonException e) {
            throw new IllegalStateException("Failed to serialize AlertsRetentionConfig for org=" + organizationId, e);
        }

        Property propertyToStore = new Property();
        propertyToStore.setName(NEW_PROPERTY);
        propertyToStore.setOrganizationId(organizationId);
        propertyToStore.setValue(json);

        propertyDao.insert(propertyToStore, batchMode);
        log.info("property: {} removed. New property: {} inserted.", property, propertyToStore);
    }
}
