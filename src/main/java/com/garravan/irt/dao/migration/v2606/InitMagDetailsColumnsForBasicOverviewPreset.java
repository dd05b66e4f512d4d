/*
 * Backfills the MAG_USAGE and MAG_MAPPING_TYPE column names into each organization's presets named
 * "Basic Overview", as a DataMigration run per organization. processForOrganization reads each
 * matching preset's JSON column list and skips the preset when both names are present. Otherwise
 * it inserts them directly after MAG_NAME and saves the preset. A preset without MAG_NAME, or with
 * only one of the two names, stops the run with an exception instead of being patched.
 */
package com.garravan.irt.dao.migration.v2606;

import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.common.model.enumeration.B2BPresetColumnRegistry;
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
public class InitMagDetailsColumnsForBasicOverviewPreset extends DataMigration {

    /**
     * Key returned by getPropertyName to the DataMigration base class.
     */
    private static final String PROPERTY_NAME = "b2bMagDetailsColumnsInitialized";

    /**
     * The new names are placed after this column, which must be present in the preset.
     */
    private static final String ANCHOR_COLUMN = B2BPresetColumnRegistry.MAG_NAME.name();

    private static final List<String> NEW_COLUMNS = List.of(
        B2BPresetColumnRegistry.MAG_USAGE.name(),
        B2BPresetColumnRegistry.MAG_MAPPING_TYPE.name()
    );

    private static final TypeReference<List<String>> STRING_LIST_TYPE_REF = new TypeReference<>() {};

    private final B2BScenarioPresetDao b2bScenarioPresetDao;
    private final ObjectMapper objectMapper;

    public InitMagDetailsColumnsForBasicOverviewPreset(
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
        for (B2BScenarioPreset preset : b2bScenarioPresetDao.getByOrganizationId(organizationId, batchMode)) {
            // Presets are matched by exact name only, with no check of the preset type, so every
            // preset of the organization with this name is handled.
            if (!"Basic Overview".equals(preset.getPresetName())) {
                continue;
            }
            List<String> columns = deserializeColumns(preset.getColumnsPayload());
            // A preset with both names is skipped without a write, so a rerun changes nothing.
            if (columns.containsAll(NEW_COLUMNS)) {
                continue;
            }
            addMissingColumnsAfterAnchor(columns);
            preset.setColumnsPayload(serializeColumns(columns));
            b2bScenarioPresetDao.update(preset, batchMode);
            // Logged once for each preset written.
            log.info("Backfilled MAG Usage / MAG Mapping Type into Basic Overview preset for organization {}", organizationId);
        }
    }

    /**
     * Reached only when at least one new name is missing. If either name is still present, this is
     * the partial case, and the preset is rejected rather than given a duplicate. Example:
     * [MAG_NAME, X] becomes [MAG_NAME, MAG_USAGE, MAG_MAPPING_TYPE, X], while [MAG_NAME,
     * MAG_USAGE] throws.
     */
    private void addMissingColumnsAfterAnchor(List<String> columns) {
        int anchorIndex = columns.indexOf(ANCHOR_COLUMN);
        if (anchorIndex < 0 || columns.stream().anyMatch(NEW_COLUMNS::contains)) {
            throw new IllegalStateException("Expected Basic Overview preset columns to contain " + ANCHOR_COLUMN +
                " and none of " + NEW_COLUMNS + ", but found: " + columns);
        }
        columns.addAll(anchorIndex + 1, NEW_COLUMNS);
    }

    private List<String> deserializeColumns(String columnsPayload) {
        try {
            // Copied into an ArrayList so the indexed addAll can change it, whatever list type
            // Jackson returns.
            return new ArrayList<>(objectMapper.readValue(columnsPayload, STRING_LIST_TYPE_REF));
        } catch (JacksonException e) {
            throw new RuntimeException("Failed to deserialize Basic Overview preset columns", e);
        }
    }

    private String serializeColumns(List<String> columns) {
        try {
            return objectMapper.writeValueAsString(columns);
        } catch (JacksonException e) {
            throw new RuntimeException("Failed to serialize Basic Overview preset columns", e);
        }
    }
}
