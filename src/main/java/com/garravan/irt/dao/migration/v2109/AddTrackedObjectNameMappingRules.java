package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.migration.NameMappingRulesMigrationSupport;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Gives the Cloud Integration and API Management landscapes the default object name mapping rules of
 * their platform for every object type they have no rule for yet.
 */
@Slf4j
@Service
public class AddTrackedObjectNameMappingRules extends DataMigration {

    private static final String PROPERTY_NAME = "addTrackedObjectNameMappingRules";

    private final NameMappingRulesMigrationSupport nameMappingRulesMigrationSupport;

    public AddTrackedObjectNameMappingRules(PlatformTransactionManager platformTransactionManager,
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
        int updated = nameMappingRulesMigrationSupport.update(organizationId, List.of(Platform.CPI, Platform.API_MANAGEMENT), batchMode,
            (rules, defaults) -> {
                boolean changed = false;
                for (TrackedObjectType objectType : new ArrayList<>(defaults.getObjectTypeToTechnicalNameMappingRuleMap().keySet())) {
                    if (!rules.getObjectTypeToTechnicalNameMappingRuleMap().containsKey(objectType)) {
                        rules.getObjectTypeToTechnicalNameMappingRuleMap().put(objectType, defaults.getObjectTypeToTechnicalNameMappingRuleMap().get(objectType));
                        changed = true;
                    }
                }
                for (TrackedObjectType objectType : new ArrayList<>(defaults.getObjectTypeToDisplayedNameMappingRuleMap().keySet())) {
                    if (!rules.getObjectTypeToDisplayedNameMappingRuleMap().containsKey(objectType)) {
                        rules.getObjectTypeToDisplayedNameMappingRuleMap().put(objectType, defaults.getObjectTypeToDisplayedNameMappingRuleMap().get(objectType));
                        changed = true;
                    }
                }
                return changed;
            });
        log.info("{}: {} landscapes updated", PROPERTY_NAME, updated);
    }
}
