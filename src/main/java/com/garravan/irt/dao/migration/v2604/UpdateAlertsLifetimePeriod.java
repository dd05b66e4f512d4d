package com.garravan.irt.dao.migration.v2604;

import com.garravan.irt.common.model.AlertsRetentionConfig;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Alerts are kept at least MIN_ALERTS_LIFETIME_PERIOD_DAYS days: an alerts retention configuration
 * with a shorter (numeric) lifetime period is raised to that minimum.
 */
@Slf4j
@Service
public class UpdateAlertsLifetimePeriod extends DataMigration {

    private static final String PROPERTY_NAME = "updateAlertsLifetimePeriod";

    public UpdateAlertsLifetimePeriod(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, AlertsRetentionConfig.ALERTS_RETENTION_CONFIG, batchMode);
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return;
        }
        AlertsRetentionConfig config = AlertsRetentionConfig.createAlertsRetentionConfigFromValue(property);
        if (!StringUtils.isNumeric(config.getAlertsLifeTimePeriod()) || !config.isLifeTimePeriodBelowMinimum()) {
            return;
        }
        config.setAlertsLifeTimePeriod(String.valueOf(AlertsRetentionConfig.MIN_ALERTS_LIFETIME_PERIOD_DAYS));
        property.setValue(AlertsRetentionConfig.toPropertyValue(config));
        propertyDao.update(property, batchMode);
        log.info("{}: alerts lifetime period raised to {} days", PROPERTY_NAME, AlertsRetentionConfig.MIN_ALERTS_LIFETIME_PERIOD_DAYS);
    }
}
