package com.garravan.irt.dao.migration.v2308;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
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
 * Adds to the Cloud Integration landscapes the default name mapping rules for function libraries.
 */
@Slf4j
@Service
public class AddNameMappingRulesForFunctionLibraries extends DataMigration {

    private static final String PROPERTY_NAME = "addNameMappingRulesForFunctionLibraries";

    private final NameMappingRulesMigrationSupport nameMappingRulesMigrationSupport;

    public AddNameMappingRulesForFunctionLibraries(PlatformTransactionManager platformTransactionManager,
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
        int updated = nameMappingRulesMigrationSupport.addMissingObjectTypeRules(organizationId, List.of(Platform.CPI),
            List.of(TrackedObjectType.CPI_FUNCTION_LIBRARIES, TrackedObjectType.CPI_FUNC_LIB), batchMode);
        log.info("{}: {} landscapes updated", PROPERTY_NAME, updated);
    }
}
