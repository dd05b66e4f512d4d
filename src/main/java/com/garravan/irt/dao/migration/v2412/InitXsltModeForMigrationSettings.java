package com.garravan.irt.dao.migration.v2412;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stored migration settings of PIPELINE_ALL migrations made before the XSLT mode existed get one,
 * chosen as a migration check chooses it: P2P when exactly one included interface of the included
 * receivers remains and neither it nor its receiver has a condition, else SINGLE_XSLT.
 */
@Slf4j
@Service
public class InitXsltModeForMigrationSettings extends DataMigration {

    private static final String PROPERTY_NAME = "xsltModeForMigrationSettingsIsInitialized";

    private static final String MIGRATION_OPTIONS = "migrationOptions";
    private static final String XSLT_MODE = "xsltMode";

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ObjectMapper jsonMapper;

    public InitXsltModeForMigrationSettings(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            BlobStoreEntryDao blobStoreEntryDao,
            ObjectMapper jsonMapper) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.jsonMapper = jsonMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        BlobStoreEntrySearchCriteria searchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        searchCriteria.setEntryType(BlobStoreEntryType.MIGRATION_SETTINGS.name());

        int updated = 0;
        for (BlobStoreEntry entry : blobStoreEntryDao.searchWithPayloadsByCriteria(searchCriteria, batchMode)) {
            byte[] payload = entry.getDecompressedPayload();
            if (payload == null) {
                continue;
            }
            try {
                JsonNode settings = jsonMapper.readTree(payload);
                if (!(settings.get(MIGRATION_OPTIONS) instanceof ObjectNode migrationOptions)
                    || !ProfileType.PIPELINE_ALL.name().equals(migrationOptions.path("profileType").asString(null))
                    || StringUtils.isNotEmpty(migrationOptions.path(XSLT_MODE).asString(null))) {
                    continue;
                }
                XsltMode xsltMode = hasOnlyOneInterfaceWithoutConditions(settings.path("receiverSettingsList")) ? XsltMode.P2P : XsltMode.SINGLE_XSLT;
                migrationOptions.put(XSLT_MODE, xsltMode.name());

                // The new payload is raw JSON, so the flag is reset before it is compressed again.
                entry.setPayload(jsonMapper.writeValueAsBytes(settings));
                entry.setCompressed(false);
                entry.compress();
                blobStoreEntryDao.update(entry, batchMode);
                updated++;
            } catch (JacksonException | IOException ex) {
                log.warn("{}: migration settings {} can't be read or written", PROPERTY_NAME, entry.getId(), ex);
            }
        }
        log.info("{}: XSLT mode initialized for {} migration settings", PROPERTY_NAME, updated);
    }

    /**
     * True when, across the included receivers, exactly one included interface remains and neither
     * it nor its receiver has a condition.
     */
    private static boolean hasOnlyOneInterfaceWithoutConditions(JsonNode receiverSettingsList) {
        int interfacesWithoutCondition = 0;
        for (JsonNode receiverSettings : receiverSettingsList) {
            if (receiverSettings.path("excluded").asBoolean(false)) {
                continue;
            }
            if (StringUtils.isNotEmpty(receiverSettings.path("conditionAsString").asString(null))) {
                return false;
            }
            for (JsonNode interfaceSettings : receiverSettings.path("interfaceSettingsList")) {
                if (interfaceSettings.path("excluded").asBoolean(false)) {
                    continue;
                }
                if (StringUtils.isNotEmpty(interfaceSettings.path("condition").asString(null))) {
                    return false;
                }
                interfacesWithoutCondition++;
            }
        }
        return interfacesWithoutCondition == 1;
    }
}
