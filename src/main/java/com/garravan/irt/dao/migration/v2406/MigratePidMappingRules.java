package com.garravan.irt.dao.migration.v2406;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.migration.NameMappingRulesMigrationSupport;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Gives the Cloud Integration landscapes without a Partner Directory (PID) name mapping rule the
 * default one of their platform.
 */
@Slf4j
@Service
public class MigratePidMappingRules extends DataMigration {

    private static final String PROPERTY_NAME = "migratePidMappingRules";

    private final NameMappingRulesMigrationSupport nameMappingRulesMigrationSupport;

    public MigratePidMappingRules(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            NameMappingRulesMigrationSupport nameMappingRulesMigrationSupport) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.nameMappingRulesMigrationSupport = nameMappingRulesMigrationSupport;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int updated = nameMappingRulesMigrationSupport.update(organizationId, List.of(Platform.CPI), batchMode, (rules, defaults) -> {
            if (rules.getPidNameMappingRule() != null || defaults.getPidNameMappingRule() == null) {
                return false;
            }
            rules.setPidNameMappingRule(defaults.getPidNameMappingRule());
            return true;
        });
        log.info("{}: {} landscapes updated", PROPERTY_NAME, updated);
    }
}
