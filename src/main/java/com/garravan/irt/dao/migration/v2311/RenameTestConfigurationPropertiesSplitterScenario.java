package com.garravan.irt.dao.migration.v2311;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Renames the test configuration setting "splitterScenario" of the integration objects to
 * "splitterModeEnabled", the name the recording configuration uses for the same switch.
 */
@Slf4j
@Service
public class RenameTestConfigurationPropertiesSplitterScenario extends DataMigration {

    private static final String PROPERTY_NAME = "renameTestConfigurationPropertiesSplitterScenario";

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    public RenameTestConfigurationPropertiesSplitterScenario(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        ExternalConfigurationStoreEntrySearchCriteria criteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        criteria.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
        int updated = 0;
        for (ExternalConfigurationStoreEntry entry : externalConfigurationStoreEntryDao.searchByCriteria(criteria, batchMode)) {
            if (entry.getPayload() == null) {
                continue;
            }
            String newPayload = AdditionalDataJson.renameField(new String(entry.getPayload(), StandardCharsets.UTF_8), "splitterScenario", "splitterModeEnabled");
            if (newPayload != null) {
                byte[] payload = newPayload.getBytes(StandardCharsets.UTF_8);
                entry.setPayload(payload);
                entry.setPayloadSize(payload.length);
                externalConfigurationStoreEntryDao.update(entry, batchMode);
                updated++;
            }
        }
        log.info("{}: {} configurations updated", PROPERTY_NAME, updated);
    }
}
