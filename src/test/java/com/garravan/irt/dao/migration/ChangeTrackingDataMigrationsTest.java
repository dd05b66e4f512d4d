/*
 * Runs migration beans from RunningProgram again on rows this test stores for the seeded
 * organization, using the program's own JdbcTemplate and DAO beans. runAgain deletes a migration's
 * done property, calls its process method with false, and checks that the property reads "true"
 * afterwards. Every tracked object stored here uses this instance's random agent id, so @AfterEach
 * can remove them along with their payload entries and unique keys. Migration templates, tag
 * links, settings entries and new unique keys are removed in the finally blocks of the tests that
 * create them. store fills common defaults and applies an optional setup before the additional
 * data is serialized and inserted.
 */
package com.garravan.irt.dao.migration;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.v2109.ESRTrackedObjectsDuplicationResolver;
import com.garravan.irt.dao.migration.v2109.TrackedObjectUniqueKeyTableInitialization;
import com.garravan.irt.dao.migration.v2309.MigrationTemplatesInitialization;
import com.garravan.irt.dao.migration.v2312.DeleteWrongLinksToSourcePiObjects;
import com.garravan.irt.dao.migration.v2312.UpdateSoapMigrationTemplates;
import com.garravan.irt.dao.migration.v2409.CalculateFingerprintForCpiTrackedObjects;
import com.garravan.irt.dao.migration.v2412.InitXsltModeForMigrationSettings;
import com.garravan.irt.dao.migration.v2506.SecondaryMigrationTemplatesInitializationForCloud;
import com.garravan.irt.dao.migration.v2604.PrepareAgreementTemplatesForVersioning;
import com.garravan.irt.dao.migration.v2604.UpdateMigrationTemplatesForCloudConnectorSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The data migrations of tracked objects, migration templates and migration settings, run again
 * by the running program's migration beans on data the test stores for the seeded organization
 * (their done-property removed first): each changes the rows it is meant for and leaves the rest.
 */
class ChangeTrackingDataMigrationsTest {

    private static final String ORGANIZATION_ID = RunningProgram.SEEDED_ORGANIZATION_ID;

    /**
     * An agent id of the test's own, so that the rows are easy to find and remove.
     */
    private final String agentId = UUID.randomUUID().toString();

    @AfterEach
    void removeTestRows() {
        // Payload entries are deleted first because the subquery finds them through payload_id on
        // the tracked object rows that the next statement deletes.
        jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agentId);
        jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
        jdbc().update("DELETE FROM tracked_object_unique_key WHERE agent_id = ?", agentId);
    }

    @Test
    void defaultMigrationTemplatesAreAddedAndUpdatedButUserTemplatesAreLeftAlone() {
        // The JMS Receiver default is removed so that a migration must add it back. The SOAP
        // Sender default gets outdated XSLT so that a migration must restore it.
        jdbc().update("DELETE FROM migration_template WHERE organization_id = ? AND name = 'Default JMS Receiver'", ORGANIZATION_ID);
        jdbc().update("UPDATE migration_template SET xslt_payload = '<outdated/>' WHERE organization_id = ? AND name = 'Default SOAP Sender'", ORGANIZATION_ID);
        String userTemplateId = UUID.randomUUID().toString();
        String availableTemplateId = UUID.randomUUID().toString();
        // This user row has a default template's name but default_template FALSE and no cloud
        // connector availability. Its XSLT must stay '<mine/>', and its availability is expected
        // to become NOT_AVAILABLE.
        jdbc().update("INSERT INTO migration_template (id, organization_id, name, direction, adapter_type, default_template, xslt_payload) "
            + "VALUES (?, ?, 'Default SOAP Receiver', 'RECEIVER', 'SOAP', FALSE, '<mine/>')", userTemplateId, ORGANIZATION_ID);
        // This user row is already AVAILABLE, and the migrations are expected to keep that value.
        jdbc().update("INSERT INTO migration_template (id, organization_id, name, direction, adapter_type, cloud_connector_availability, default_template, "
            + "xslt_payload) VALUES (?, ?, 'My REST Sender', 'SENDER', 'REST', 'AVAILABLE', FALSE, '<mine/>')", availableTemplateId, ORGANIZATION_ID);
        try {
            // on premise the templates for the cloud are not added and the migration stays to do
            jdbc().update("DELETE FROM property WHERE organization_id = ? AND name = 'secondaryMigrationTemplatesAreInitializedForCloud'", ORGANIZATION_ID);
            // Called with false, as runAgain calls process. The property was deleted just before,
            // and the checks expect neither the template nor the property to appear.
            RunningProgram.bean(SecondaryMigrationTemplatesInitializationForCloud.class).processOnlyForCloud(false);
            assertThat(countOf("Default JMS Receiver")).isZero();
            assertThat(jdbc().queryForList("SELECT val FROM property WHERE organization_id = ? AND name = 'secondaryMigrationTemplatesAreInitializedForCloud'",
                String.class, ORGANIZATION_ID)).isEmpty();

            // The three migrations run in this order. The assertions below check only their
            // combined result.
            runAgain(RunningProgram.bean(MigrationTemplatesInitialization.class)::process, "migrationTemplatesAreInitialized");
            runAgain(RunningProgram.bean(UpdateSoapMigrationTemplates.class)::process, "soapMigrationTemplatesAreUpdated");
            runAgain(RunningProgram.bean(UpdateMigrationTemplatesForCloudConnectorSupport.class)::process, "updateMigrationTemplatesForCloudConnectorSupport");

            // Default rows must end up with the XSLT read from DefaultMigrationTemplate, both the
            // re-added JMS Receiver and the outdated SOAP Sender.
            assertThat(xsltOf("Default JMS Receiver", true)).isEqualTo(DefaultMigrationTemplate.JMS_RECEIVER.readXslt());
            assertThat(xsltOf("Default SOAP Sender", true)).isEqualTo(DefaultMigrationTemplate.SOAP_SENDER.readXslt());
            assertThat(xsltOf("Default SOAP Receiver", false)).isEqualTo("<mine/>");
            // Exactly one JMS Sender remains, so running the initialization again does not
            // duplicate defaults that already exist.
            assertThat(countOf("Default JMS Sender")).isOne();
            assertThat(jdbc().queryForObject("SELECT cloud_connector_availability FROM migration_template WHERE id = ?", String.class, userTemplateId))
                .isEqualTo("NOT_AVAILABLE");
            assertThat(jdbc().queryForObject("SELECT cloud_connector_availability FROM migration_template WHERE id = ?", String.class, availableTemplateId))
                .isEqualTo("AVAILABLE");
        } finally {
            // Runs even when an assertion fails. Only the two user rows are removed, while the
            // restored defaults stay.
            jdbc().update("DELETE FROM migration_template WHERE id IN (?, ?)", userTemplateId, availableTemplateId);
        }
    }

    /**
     * Counts default and user rows of one name within the seeded organization. A COUNT query
     * always returns one row, so queryForObject does not fail on zero.
     */
    private static int countOf(String templateName) {
        return jdbc().queryForObject("SELECT COUNT(*) FROM migration_template WHERE organization_id = ? AND name = ?",
            Integer.class, ORGANIZATION_ID, templateName);
    }

    @Test
    void duplicateEsrGroupsAreMergedIntoTheLatestChangedOneAndGetOneUniqueKey() {
        // older and newer share external id and software component "swc-1" with change dates
        // 1,000,000 and 2,000,000. otherSwc shares the external id but has "swc-2". Each is stored
        // in its own group.
        TrackedObject older = store(TrackedObjectType.MESSAGE_MAPPING, RegistryType.REPOSITORY, "MM_Orders", new Date(1_000_000L), object -> {
            object.setExternalId("MM_Orders|urn:orders");
            object.setExternalIdAndSwcId("MM_Orders|urn:orders|swc-1");
        });
        TrackedObject newer = store(TrackedObjectType.MESSAGE_MAPPING, RegistryType.REPOSITORY, "MM_Orders", new Date(2_000_000L), object -> {
            object.setExternalId("MM_Orders|urn:orders");
            object.setExternalIdAndSwcId("MM_Orders|urn:orders|swc-1");
        });
        TrackedObject otherSwc = store(TrackedObjectType.MESSAGE_MAPPING, RegistryType.REPOSITORY, "MM_Orders", new Date(1_000_000L), object -> {
            object.setExternalId("MM_Orders|urn:orders");
            object.setExternalIdAndSwcId("MM_Orders|urn:orders|swc-2");
        });
        String tagId = UUID.randomUUID().toString();
        // A tag link on older's group shows whether the resolver moves links to the group it
        // keeps.
        jdbc().update("INSERT INTO tag_to_tracked_object_group_link (tag_id, tracked_object_group_id, organization_id) VALUES (?, ?, ?)",
            tagId, older.getGroupId(), ORGANIZATION_ID);
        // the key table is filled for the whole organization; the keys added here are removed again
        List<String> keysBefore = jdbc().queryForList("SELECT agent_id || '|' || unique_key FROM tracked_object_unique_key", String.class);
        try {
            runAgain(RunningProgram.bean(ESRTrackedObjectsDuplicationResolver.class)::process, "esrTrackedObjectsDuplicationResolved");

            // Only older is removed: newer wins on change date, and otherSwc is not a duplicate
            // because its software component differs.
            assertThat(jdbc().queryForList("SELECT id FROM tracked_object WHERE agent_id = ?", String.class, agentId))
                .containsExactlyInAnyOrder(newer.getId(), otherSwc.getId());
            // The tag link now points to newer's group.
            assertThat(jdbc().queryForList("SELECT tracked_object_group_id FROM tag_to_tracked_object_group_link WHERE tag_id = ?", String.class, tagId))
                .containsExactly(newer.getGroupId());

            // Run after the duplicates are resolved. One unique key is expected for each remaining
            // group of this agent.
            runAgain(RunningProgram.bean(TrackedObjectUniqueKeyTableInitialization.class)::process, "trackedObjectUniqueKeyTableInitialized");
            assertThat(jdbc().queryForList("SELECT group_id FROM tracked_object_unique_key WHERE agent_id = ?", String.class, agentId))
                .containsExactlyInAnyOrder(newer.getGroupId(), otherSwc.getGroupId());
        } finally {
            jdbc().update("DELETE FROM tag_to_tracked_object_group_link WHERE tag_id = ?", tagId);
            // Removes only the keys missing from the snapshot, compared by the same agent and key
            // concatenation. Keys of this agent are also removed by @AfterEach.
            jdbc().queryForList("SELECT agent_id || '|' || unique_key FROM tracked_object_unique_key", String.class).stream()
                .filter(key -> !keysBefore.contains(key))
                .forEach(key -> jdbc().update("DELETE FROM tracked_object_unique_key WHERE agent_id || '|' || unique_key = ?", key));
        }
    }

    @Test
    void agreementTemplatesKeepOneVersionPerVersionGroupNamedAfterIt() {
        // previousVersion is stored without setup. latest joins its group, points back to it, has
        // external id "tmpl-v2-id" and carries a payload with versionGroupId "VG-Orders". The
        // update below adds the forward link once both rows exist.
        TrackedObject previousVersion = store(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE, RegistryType.CLOUD_TPM, "tmpl-v1", new Date(1_000_000L), null);
        TrackedObject latest = store(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE, RegistryType.CLOUD_TPM, "tmpl-v2", new Date(3_000_000L), object -> {
            object.setGroupId(previousVersion.getGroupId());
            object.setPreviousVersionId(previousVersion.getId());
            object.setExternalId("tmpl-v2-id");
            object.setPayloadId(storePayload("{\"versionGroupId\":\"VG-Orders\"}".getBytes(StandardCharsets.UTF_8), BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD));
        });
        jdbc().update("UPDATE tracked_object SET next_version_id = ? WHERE id = ?", latest.getId(), previousVersion.getId());
        // This template is in its own group, but its payload names the same version group under
        // versionInfo.versionGroup, with change date 2,000,000 before latest's 3,000,000. It is
        // expected to be deleted.
        TrackedObject supersededDuplicate = store(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE, RegistryType.CLOUD_TPM, "tmpl-old", new Date(2_000_000L),
            object -> object.setPayloadId(storePayload("{\"versionInfo\":{\"versionGroup\":\"VG-Orders\"}}".getBytes(StandardCharsets.UTF_8),
                BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD)));
        // This template has no payload and is already named like a version group. It must keep its
        // row and name.
        TrackedObject otherTemplate = store(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE, RegistryType.CLOUD_TPM, "VG-Invoices", new Date(2_000_000L), null);

        runAgain(RunningProgram.bean(PrepareAgreementTemplatesForVersioning.class)::process, "agreementTemplatesArePreparedForVersioning");

        // After the migration only latest and otherTemplate remain for this agent, and both
        // previousVersion and the superseded duplicate are gone.
        assertThat(jdbc().queryForList("SELECT id FROM tracked_object WHERE agent_id = ?", String.class, agentId))
            .containsExactlyInAnyOrder(latest.getId(), otherTemplate.getId());
        TrackedObject kept = RunningProgram.bean(TrackedObjectDao.class).getById(latest.getId());
        // The kept version is renamed to its version group, "VG-Orders" becomes its external id,
        // the old external id "tmpl-v2-id" moves to the external version id, and its back link is
        // cleared.
        assertThat(kept.getName()).isEqualTo("VG-Orders");
        assertThat(kept.getExternalId()).isEqualTo("VG-Orders");
        assertThat(kept.getExternalVersionId()).isEqualTo("tmpl-v2-id");
        assertThat(kept.getPreviousVersionId()).isNull();
        assertThat(RunningProgram.bean(TrackedObjectDao.class).getById(otherTemplate.getId()).getName()).isEqualTo("VG-Invoices");
        // Checked across all tracked objects, not only this agent's rows.
        assertThat(supersededDuplicate.getId()).isNotIn(jdbc().queryForList("SELECT id FROM tracked_object", String.class));
    }

    @Test
    void fingerprintIsCalculatedOnlyForLiveCpiArtifactsWithAStoredArchive() throws IOException {
        // A single-entry archive is stored as a payload entry and linked only through
        // cpiArtifactArchiveId in the additional data.
        byte[] archive = zip("src/main/resources/scenarioflows/integrationflow/Orders.iflw", "<definitions/>");
        String archiveId = storePayload(archive, BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        TrackedObject withArchive = store(TrackedObjectType.CPI_IFLOW, RegistryType.CLOUD_INTEGRATION, "Orders", new Date(),
            object -> object.getDeserializedAdditionalData().setCpiArtifactArchiveId(archiveId));
        // This object has no archive id, so no fingerprint is expected.
        TrackedObject withoutArchive = store(TrackedObjectType.CPI_IFLOW, RegistryType.CLOUD_INTEGRATION, "Invoices", new Date(), null);
        // This object has an archive and already has the fingerprint "kept", which must not be
        // overwritten.
        TrackedObject withFingerprint = store(TrackedObjectType.CPI_IFLOW, RegistryType.CLOUD_INTEGRATION, "Payments", new Date(), object -> {
            object.getDeserializedAdditionalData().setCpiArtifactArchiveId(archiveId);
            object.getDeserializedAdditionalData().setFingerprint("kept");
        });

        runAgain(RunningProgram.bean(CalculateFingerprintForCpiTrackedObjects.class)::process, "fingerprintForCpiTrackedObjectsIsCalculated");

        // The expected value is computed by IFlowModel from the same name and bytes. isNotBlank
        // keeps two blank values from passing as equal.
        assertThat(fingerprintOf(withArchive)).isEqualTo(IFlowModel.create("Orders", archive).calculateFingerprint()).isNotBlank();
        assertThat(fingerprintOf(withoutArchive)).isNull();
        assertThat(fingerprintOf(withFingerprint)).isEqualTo("kept");
    }

    @Test
    void linksOfSharedResourcesToMissingOrNonPiObjectsAreRemoved() {
        // The PI source is a REPOSITORY message mapping, and cpiObject is a CLOUD_INTEGRATION
        // object. Shared mappings link to each of them and to a random id that no row has.
        TrackedObject piSource = store(TrackedObjectType.MESSAGE_MAPPING, RegistryType.REPOSITORY, "MM_Source", new Date(), null);
        TrackedObject cpiObject = store(TrackedObjectType.CPI_MESSAGE_MAPPING, RegistryType.CLOUD_INTEGRATION, "CpiMapping", new Date(), null);
        TrackedObject rightLink = sharedResourceLinkedTo(piSource.getId());
        TrackedObject linkToCpi = sharedResourceLinkedTo(cpiObject.getId());
        TrackedObject linkToNothing = sharedResourceLinkedTo(UUID.randomUUID().toString());

        runAgain(RunningProgram.bean(DeleteWrongLinksToSourcePiObjects.class)::process, "wrongLinksToSourcePiObjectsAreDeleted");

        // Only the link to an existing PI object survives. The links to the CPI object and to the
        // missing id are cleared.
        assertThat(sourcePiObjectOf(rightLink)).isEqualTo(piSource.getId());
        assertThat(sourcePiObjectOf(linkToCpi)).isNull();
        assertThat(sourcePiObjectOf(linkToNothing)).isNull();
    }

    @Test
    void pipelineMigrationSettingsWithoutXsltModeGetOne() throws IOException {
        // The excluded SI_B and the excluded second receiver are not expected to count, which
        // leaves the single interface SI_A and gives P2P.
        String oneInterface = storeSettings("{\"migrationOptions\":{\"profileType\":\"PIPELINE_ALL\"},\"receiverSettingsList\":["
            + "{\"interfaceSettingsList\":[{\"name\":\"SI_A\"},{\"name\":\"SI_B\",\"excluded\":true}]},"
            + "{\"excluded\":true,\"conditionAsString\":\"x = 1\",\"interfaceSettingsList\":[{\"name\":\"SI_C\"}]}]}");
        // Two interfaces in two receivers are expected to give SINGLE_XSLT.
        String twoInterfaces = storeSettings("{\"migrationOptions\":{\"profileType\":\"PIPELINE_ALL\"},\"receiverSettingsList\":["
            + "{\"interfaceSettingsList\":[{\"name\":\"SI_A\"}]},{\"interfaceSettingsList\":[{\"name\":\"SI_B\"}]}]}");
        // A single interface with a condition is expected to give SINGLE_XSLT rather than P2P.
        String withCondition = storeSettings("{\"migrationOptions\":{\"profileType\":\"PIPELINE_ALL\"},\"receiverSettingsList\":["
            + "{\"interfaceSettingsList\":[{\"name\":\"SI_A\",\"condition\":\"x = 1\"}]}]}");
        // An existing xsltMode is kept, and another profile type gets none.
        String alreadySet = storeSettings("{\"migrationOptions\":{\"profileType\":\"PIPELINE_ALL\",\"xsltMode\":\"MULTIPLE_XSLTS\"},"
            + "\"receiverSettingsList\":[]}");
        String otherProfile = storeSettings("{\"migrationOptions\":{\"profileType\":\"PIPELINE_INBOUND\"},\"receiverSettingsList\":[]}");
        try {
            runAgain(RunningProgram.bean(InitXsltModeForMigrationSettings.class)::process, "xsltModeForMigrationSettingsIsInitialized");

            assertThat(xsltModeOf(oneInterface)).isEqualTo("P2P");
            assertThat(xsltModeOf(twoInterfaces)).isEqualTo("SINGLE_XSLT");
            assertThat(xsltModeOf(withCondition)).isEqualTo("SINGLE_XSLT");
            assertThat(xsltModeOf(alreadySet)).isEqualTo("MULTIPLE_XSLTS");
            assertThat(xsltModeOf(otherProfile)).isNull();
        } finally {
            // Removes all five settings entries, even when an assertion failed.
            jdbc().update("DELETE FROM blob_store_entry WHERE id IN (?, ?, ?, ?, ?)", oneInterface, twoInterfaces, withCondition, alreadySet, otherProfile);
        }
    }

    /**
     * Forgets that the migration ran for the seeded organization and runs it.
     */
    private static void runAgain(Consumer<Boolean> process, String propertyName) {
        jdbc().update("DELETE FROM property WHERE organization_id = ? AND name = ?", ORGANIZATION_ID, propertyName);
        // The method reference receives false unboxed from the Boolean.
        process.accept(false);
        // queryForObject throws when no row exists, so a migration that writes no property fails
        // here with an exception rather than an assertion.
        assertThat(jdbc().queryForObject("SELECT val FROM property WHERE organization_id = ? AND name = ?", String.class,
            ORGANIZATION_ID, propertyName)).isEqualTo("true");
    }

    /**
     * Creation and last change dates both take the given date, and the external id defaults to the
     * name. setup may override either before serializeAdditionalData, so changes made through
     * getDeserializedAdditionalData reach the stored row.
     */
    private TrackedObject store(TrackedObjectType type, RegistryType registryType, String name, Date lastChangeDate, Consumer<TrackedObject> setup) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION_ID);
        trackedObject.setAgentId(agentId);
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(registryType);
        trackedObject.setObjectType(type);
        trackedObject.setName(name);
        trackedObject.setExternalId(name);
        trackedObject.setCreationDate(lastChangeDate);
        trackedObject.setLastChangeDate(lastChangeDate);
        if (setup != null) {
            setup.accept(trackedObject);
        }
        trackedObject.serializeAdditionalData();
        RunningProgram.bean(TrackedObjectDao.class).insert(trackedObject, false);
        return trackedObject;
    }

    /**
     * The linked source id goes into the additional data and also into the name, which keeps names
     * distinct for each link.
     */
    private TrackedObject sharedResourceLinkedTo(String sourceId) {
        return store(TrackedObjectType.SHARED_MAPPING, RegistryType.CLOUD_INTEGRATION, "Shared_" + sourceId, new Date(),
            object -> object.getDeserializedAdditionalData().setSourcePiTrackedObjectId(sourceId));
    }

    private static String storePayload(byte[] payload, BlobStoreEntryType type) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(ORGANIZATION_ID);
        entry.setEntryType(type);
        entry.setCreationDate(new Date());
        entry.setPayload(payload);
        // The payload is compressed before insert, and readers such as xsltModeOf use
        // getDecompressedPayload.
        entry.compressSuppressingIOException();
        RunningProgram.bean(BlobStoreEntryDao.class).insert(entry, false);
        return entry.getId();
    }

    private static String storeSettings(String json) {
        return storePayload(json.getBytes(StandardCharsets.UTF_8), BlobStoreEntryType.MIGRATION_SETTINGS);
    }

    private static String xsltModeOf(String settingsId) {
        BlobStoreEntry entry = RunningProgram.bean(BlobStoreEntryDao.class).getById(settingsId, false);
        // path returns a missing node instead of null, so settings without migrationOptions or
        // xsltMode give null through asString(null).
        JsonNode settings = JsonMapper.builder().build().readTree(entry.getDecompressedPayload());
        return settings.path("migrationOptions").path("xsltMode").asString(null);
    }

    /**
     * Reads the row back through the DAO so the result shows what the migration stored, not the
     * in-memory object.
     */
    private static String fingerprintOf(TrackedObject trackedObject) {
        return RunningProgram.bean(TrackedObjectDao.class).getById(trackedObject.getId()).getDeserializedAdditionalData().getFingerprint();
    }

    private static String sourcePiObjectOf(TrackedObject trackedObject) {
        return RunningProgram.bean(TrackedObjectDao.class).getById(trackedObject.getId()).getDeserializedAdditionalData().getSourcePiTrackedObjectId();
    }

    /**
     * The default_template flag separates a default row from a user row with the same name.
     * queryForObject requires exactly one match.
     */
    private static String xsltOf(String templateName, boolean defaultTemplate) {
        return jdbc().queryForObject("SELECT xslt_payload FROM migration_template WHERE organization_id = ? AND name = ? AND default_template = ?",
            String.class, ORGANIZATION_ID, templateName, defaultTemplate);
    }

    private static byte[] zip(String entryName, String content) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closing the zip stream writes the archive's end records before toByteArray reads the
        // bytes.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            zipOutputStream.putNextEntry(new ZipEntry(entryName));
            zipOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();
        }
        return outputStream.toByteArray();
    }

    /**
     * All SQL goes through the running program's JdbcTemplate, on the same database its beans use.
     */
    private static JdbcTemplate jdbc() {
        return RunningProgram.jdbc();
    }
}
