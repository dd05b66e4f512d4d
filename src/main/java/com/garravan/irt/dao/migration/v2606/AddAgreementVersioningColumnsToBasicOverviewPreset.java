/*
 * Inserts four agreement-versioning column names into the stored column list of each
 * organization's standard preset named "Basic Overview", as a DataMigration run per organization.
 * processForOrganization picks out the presets. addVersioningColumns reads the JSON column list,
 * adds only the names not yet present and saves the preset through the DAO, so a preset that
 * already has all four is left untouched. The new names go directly after AGREEMENT_NAME when that
 * column exists, otherwise at the end. JSON failures are rethrown as unchecked exceptions, which
 * end the processing of that organization.
 */
package com.garravan.irt.dao.migration.v2606;

import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.common.model.enumeration.B2BPresetColumnRegistry;
import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;
import com.garravan.irt.dao.daowrapper.B2BScenarioPresetDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class AddAgreementVersioningColumnsToBasicOverviewPreset extends DataMigration {

    /**
     * Key returned by getPropertyName to the DataMigration base class.
     */
    private static final String PROPERTY_NAME = "agreementVersioningColumnsAddedToBasicOverviewPreset";

    private static final TypeReference<List<String>> STRING_LIST_TYPE_REF = new TypeReference<>() {};

    /**
     * Names are inserted in this order; names a preset already has are skipped, and the rest keep
     * this relative order.
     */
    private static final List<String> AGREEMENT_VERSIONING_COLUMNS = List.of(
        B2BPresetColumnRegistry.AGREEMENT_ACTIVE_VERSION.name(),
        B2BPresetColumnRegistry.AGREEMENT_LATEST_VERSION.name(),
        B2BPresetColumnRegistry.AGREEMENT_LATEST_VERSION_OCCURRENCE.name(),
        B2BPresetColumnRegistry.AGREEMENT_LATEST_VERSION_OCCURRENCE_NOTES.name()
    );

    private final B2BScenarioPresetDao b2bScenarioPresetDao;
    private final ObjectMapper objectMapper;

    public AddAgreementVersioningColumnsToBasicOverviewPreset(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        B2BScenarioPresetDao b2bScenarioPresetDao,
        @Qualifier("jsonObjectMapper") ObjectMapper objectMapper
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.b2bScenarioPresetDao = b2bScenarioPresetDao;
        this.objectMapper = objectMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Both the preset type and the exact, case-sensitive name must match; no other preset of
        // the organization is changed.
        for (B2BScenarioPreset preset : b2bScenarioPresetDao.getByOrganizationId(organizationId, batchMode)) {
            if (preset.getPresetType() == B2BScenarioPresetType.STANDARD_PRESET &&
                    "Basic Overview".equals(preset.getPresetName())) {
                addVersioningColumns(preset, batchMode);
            }
        }
    }

    private void addVersioningColumns(B2BScenarioPreset preset, boolean batchMode) {
        // Copied into an ArrayList so the indexed insert below works on a list this method owns,
        // whatever list type Jackson returns.
        List<String> columns = new ArrayList<>(deserializeColumns(preset.getColumnsPayload()));

        List<String> missingColumns = AGREEMENT_VERSIONING_COLUMNS.stream()
            .filter(column -> !columns.contains(column))
            .toList();

        // When nothing is missing there is no serialization, no update and no log line, so a
        // second run writes nothing.
        if (missingColumns.isEmpty()) {
            return;
        }

        // Example: with [X, AGREEMENT_NAME, Y, AGREEMENT_LATEST_VERSION], the index is 1 and the
        // other three names go in at 2. That gives [X, AGREEMENT_NAME, AGREEMENT_ACTIVE_VERSION,
        // AGREEMENT_LATEST_VERSION_OCCURRENCE, AGREEMENT_LATEST_VERSION_OCCURRENCE_NOTES, Y,
        // AGREEMENT_LATEST_VERSION]; names already present stay where they were.
        int agreementNameIndex = columns.indexOf(B2BPresetColumnRegistry.AGREEMENT_NAME.name());
        if (agreementNameIndex >= 0) {
            columns.addAll(agreementNameIndex + 1, missingColumns);
        } else {
            columns.addAll(missingColumns);
        }

        preset.setColumnsPayload(serializeColumns(columns));
        // The whole preset is saved with the rewritten payload.
        b2bScenarioPresetDao.update(preset, batchMode);
        log.info("Added {} agreement-versioning column(s) to the 'Basic Overview' preset {}", missingColumns.size(), preset.getId());
    }

    private List<String> deserializeColumns(String columnsPayload) {
        try {
            return objectMapper.readValue(columnsPayload, STRING_LIST_TYPE_REF);
        } catch (JacksonException e) {
            // Keeps the Jackson exception as the cause and adds context about which step failed.
            throw new RuntimeException("Failed to deserialize columns for preset", e);
        }
    }

    private String serializeColumns(List<String> columns) {
        try {
            return objectMapper.writeValueAsString(columns);
        } catch (JacksonException e) {
            throw new RuntimeException("Failed to serialize columns for preset", e);
        }
    }
}
