/*
 * Stores and restores the migration settings of a PI integration object, with one entry for each
 * CPI agent id and iflow technical name prefix. saveMigrationSettings reads processId,
 * organizationId and batchMode from Camel headers and takes the check request from the process
 * context held by MigrationProcessManager. It writes five fields of that request as JSON into a
 * compressed blob store entry, overwriting the linked entry or creating one and recording its id
 * in a MigrationSettingsItem. enrichMigrationCheckRequestWithStoreMigrationSettings reads that
 * entry back during an initial check and passes the parsed settings to
 * MigrationCheckRequestEnricher. The MigrationSettingsItem, holding agent id, prefix and blob
 * entry id, is the only link between the two methods.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.ProIntegrationObjectData.AdditionalData.MigrationSettingsItem;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;

import java.io.IOException;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

@Service
@Slf4j
@RequiredArgsConstructor
class MigrationSettingsService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final MigrationProcessManager migrationProcessManager;
    private final ObjectMapper jsonMapper;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Enrichment is best effort: a missing item, a missing blob entry or any failure leaves the
     * request as it was, and the caller still proceeds.
     */
    public void enrichMigrationCheckRequestWithStoreMigrationSettings(MigrationCheckRequest migrationCheckRequest,
                                                                      ProIntegrationObjectData proIntegrationObjectData,
                                                                      boolean batchMode) {
        log.debug("#enrichMigrationCheckRequestWithStoreMigrationSettings");
        // Stored settings are applied only to the initial check, so values the request already
        // carries later are never overwritten.
        if (!migrationCheckRequest.isInitialCheck()) {
            return;
        }
        try {
            MigrationSettingsItem migrationSettingsItem = proIntegrationObjectData.findMigrationSettingsItem(
                    migrationCheckRequest.getCpiAgentId(), migrationCheckRequest.getIflowTechnicalNamePrefix()
            );
            if (migrationSettingsItem != null) {
                BlobStoreEntry migrationSettingsPayloadEntry = blobStoreEntryDao.getById(migrationSettingsItem.getMigrationConfigId(), batchMode);
                if (migrationSettingsPayloadEntry != null) {
                    // The JSON here is read from the decompressed payload because save stores it
                    // compressed.
                    MigrationSettings migrationSettings = jsonMapper.readValue(migrationSettingsPayloadEntry.getDecompressedPayload(), MigrationSettings.class);
                    MigrationCheckRequestEnricher.enrichMigration(migrationCheckRequest, migrationSettings);
                }
            }
        } catch (Exception ex) {
            // Every exception is logged and swallowed, including DAO and JSON parse errors, so a
            // corrupt stored entry cannot abort the check; the scenario object is formatted into
            // the message through its toString.
            log.error(String.format("Can't enrich migrationCheckRequest for scenario '%s': ", proIntegrationObjectData), ex);
        }
    }

    /**
     * The blob insert, the new item and the additional data update run in one Spring transaction.
     */
    @Transactional
    public void saveMigrationSettings(@Header("processId") String processId,
                                      @Header("organizationId") String organizationId,
                                      @Header("batchMode") boolean batchMode) throws IOException {
        log.debug("#saveMigrationSettings: processId: {}, organizationId: {}, batchMode: {}", processId, organizationId, batchMode);
        // A MigrationProcessContext must already be registered under this processId.
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        MigrationCheckRequest migrationCheckRequest = migrationProcessContext.getMigrationCheckRequest();

        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
                migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode
        );

        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        MigrationSettingsItem migrationSettingsItem = proIntegrationObjectData.findMigrationSettingsItem(
                migrationCheckRequest.getCpiAgentId(), migrationCheckRequest.getIflowTechnicalNamePrefix()
        );

        // A null entry means no settings exist yet for this agent and prefix, which selects the
        // insert branch below.
        BlobStoreEntry migrationSettingsPayloadEntry = migrationSettingsItem != null ?
                blobStoreEntryDao.getById(migrationSettingsItem.getMigrationConfigId(), batchMode) :
                null;

        // The constructor order must match MigrationSettings, because the enrich path reads the
        // same JSON back into that class.
        byte[] migrationSettingsPayload = jsonMapper.writeValueAsBytes(
                new MigrationSettings(
                        migrationCheckRequest.getXsltKeysWithFilePath(),
                        migrationCheckRequest.getReceiverSettingsList(),
                        migrationCheckRequest.getCpiResources(),
                        migrationCheckRequest.getInboundIflowMigrationDataList(),
                        migrationCheckRequest.getMigrationOptions()
                )
        );
        // On update, the item keeps its entry id, so the integration object data needs no change.
        if (migrationSettingsPayloadEntry != null) {
            migrationSettingsPayloadEntry.setPayload(migrationSettingsPayload);
            // The new payload is raw JSON, so the flag is reset before compress() runs on it.
            migrationSettingsPayloadEntry.setCompressed(false);

            //compress entry object to save the compressed entry in database correctly
            migrationSettingsPayloadEntry.compress();

            blobStoreEntryDao.update(migrationSettingsPayloadEntry, batchMode);
        } else {
            migrationSettingsPayloadEntry = new BlobStoreEntry();
            migrationSettingsPayloadEntry.setOrganizationId(organizationId);
            migrationSettingsPayloadEntry.setEntryType(BlobStoreEntryType.MIGRATION_SETTINGS);
            migrationSettingsPayloadEntry.setCreationDate(new Date());
            migrationSettingsPayloadEntry.setPayload(migrationSettingsPayload);
            //compress entry object to save the compressed entry in database correctly
            migrationSettingsPayloadEntry.compress();

            // Insert must come first because the item below reads the entry's id.
            blobStoreEntryDao.insert(migrationSettingsPayloadEntry, batchMode);

            proIntegrationObjectData.getDeserializedAdditionalData().getMigrationSettingsItems().add(
                    new MigrationSettingsItem(
                            migrationCheckRequest.getCpiAgentId(),
                            migrationCheckRequest.getIflowTechnicalNamePrefix(),
                            migrationSettingsPayloadEntry.getId()
                    )
            );

            // The item was added only to the deserialized view, so it is written back to its
            // serialized form before the DAO update persists it.
            proIntegrationObjectData.serializeAdditionalData();
            proIntegrationObjectDataDao.update(
                    proIntegrationObjectData,
                    batchMode
            );
        }
    }
}
