/*
 * Builds one "Basic Overview" standard preset for an organization and inserts it. Its columns are
 * every column registry constant except the excluded ones, stored as a JSON array of enum names.
 * Both public entry points run the same private path: choose the column keys, fill the preset
 * entity, serialize the columns, then insert through the DAO with the caller's batch flag.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.common.model.enumeration.B2BPresetColumnRegistry;
import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;
import com.garravan.irt.dao.daowrapper.B2BScenarioPresetDao;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Seeds default B2B scenario presets for a given organization.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class B2BScenarioPresetSeeder {

    public static final String BASIC_OVERVIEW_PRESET_NAME = "Basic Overview";

    /**
     * Constants listed here are left out of the Basic Overview column list; adding one hides that
     * column from new presets.
     */
    private static final Set<B2BPresetColumnRegistry> EXCLUDED_FROM_BASIC_OVERVIEW = EnumSet.of(
        B2BPresetColumnRegistry.TECHNICAL_NAME
    );

    private final B2BScenarioPresetDao b2bScenarioPresetDao;
    private final ObjectMapper objectMapper;

    /**
     * Creates default B2B scenario presets for the given organization.
     *
     * @param organizationId the organization ID
     */
    public void createDefaultB2BPresets(String organizationId) {
        // Uses non-batch mode.
        createDefaultB2BPresets(organizationId, false);
    }

    /**
     * Creates default B2B scenario presets for the given organization.
     *
     * @param organizationId the organization ID
     * @param batchMode whether to use batch mode for database operations
     */
    public void createDefaultB2BPresets(String organizationId, boolean batchMode) {
        createBasicOverviewPreset(organizationId, batchMode);
    }

    private void createBasicOverviewPreset(String organizationId, boolean batchMode) {
        // The keys follow enum declaration order, so the stored JSON array keeps that order. For
        // example, constants A, TECHNICAL_NAME and B give ["A","B"].
        List<String> basicOverviewColumnKeys = Arrays.stream(B2BPresetColumnRegistry.values())
                .filter(column -> !EXCLUDED_FROM_BASIC_OVERVIEW.contains(column))
                .map(Enum::name)
                .toList();

        B2BScenarioPreset b2bScenarioPreset = new B2BScenarioPreset();
        b2bScenarioPreset.setOrganizationId(organizationId);
        b2bScenarioPreset.setPresetName(BASIC_OVERVIEW_PRESET_NAME);
        b2bScenarioPreset.setPresetType(B2BScenarioPresetType.STANDARD_PRESET);
        b2bScenarioPreset.setOrganizationDefaultEnabled(true);
        // Columns are stored as serialized JSON text, not as a collection.
        b2bScenarioPreset.setColumnsPayload(serializeColumns(basicOverviewColumnKeys));

        b2bScenarioPresetDao.insert(b2bScenarioPreset, batchMode);
    }

    private String serializeColumns(List<String> columns) {
        try {
            return objectMapper.writeValueAsString(columns);
        } catch (JacksonException e) {
            // A serialization failure is rethrown unchecked before the insert, so no preset row is
            // written.
            throw new RuntimeException("Failed to serialize columns for preset", e);
        }
    }

}
