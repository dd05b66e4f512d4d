/*
 * Builds the ordered map of TPM import task parameters from a landscape's additional data, with
 * one JSON string per object category naming an import mode wire value. Settings come from the
 * landscape only when customization is enabled and settings are present; otherwise a default
 * TpmImportSettings is used. Any null mode falls back to a fixed default for its enum type.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.TpmImportSettings;

import java.util.LinkedHashMap;
import java.util.Map;

public class TpmImportTaskParameters {

    private TpmImportTaskParameters() {
    }

    public static Map<String, String> fromLandscapeData(Landscape.AdditionalData landscapeData) {
        // Example: with customization on but getTpmImportSettings() returning null, a new
        // TpmImportSettings is still used, so the map is never built from null settings.
        TpmImportSettings settings = landscapeData.isCustomizeTpmImportSettings() && landscapeData.getTpmImportSettings() != null
                ? landscapeData.getTpmImportSettings()
                : new TpmImportSettings();

        // LinkedHashMap keeps keys in insertion order, so callers iterating the map see the
        // categories in the order written here.
        Map<String, String> taskParameters = new LinkedHashMap<>();
        taskParameters.put(
                "IDENTIFIER",
                importModeJson(toWireValue(settings.getSingleIdentifiers()))
        );
        // Group identifiers carry two modes: ImportMode for the groups and ChildrenImportMode for
        // the identifiers inside them, each defaulted separately.
        taskParameters.put(
                "GROUP_IDENTIFIER",
                String.format(
                        "{\"ImportMode\":\"%s\",\"ChildrenImportMode\":\"%s\"}",
                        toWireValue(settings.getIdentifierGroups()),
                        toWireValue(settings.getIdentifiersInGroups())
                )
        );
        taskParameters.put(
                "COMMUNICATION_CHANNEL_TEMPLATE",
                importModeJson(toWireValue(settings.getSystemCommunicationChannels()))
        );
        taskParameters.put("PARAMETERS", importModeJson(toWireValue(settings.getParameters())));
        taskParameters.put("ACTIVITY_PARAMETERS", importModeJson(toWireValue(settings.getActivityParameters())));
        // The single security setting drives both company and partner profile configuration, so
        // the two entries always share one mode.
        taskParameters.put("COMPANY_PROFILE_CONFIG", importModeJson(toWireValue(settings.getSecurity())));
        taskParameters.put("PARTNER_PROFILE_CONFIG", importModeJson(toWireValue(settings.getSecurity())));
        taskParameters.put("MIG", importModeJson(toWireValue(settings.getMigReferences())));
        taskParameters.put("MAG", importModeJson(toWireValue(settings.getMagReferences())));
        return taskParameters;
    }

    private static String importModeJson(String wireValue) {
        return String.format("{\"ImportMode\":\"%s\"}", wireValue);
    }

    /**
     * The three overloads replace a null mode with CREATE_OR_OVERWRITE, IMPORT_EMPTY_GROUPS and
     * IMPORT respectively before reading its wire value.
     */
    private static String toWireValue(TpmImportSettings.ImportMode importMode) {
        return (importMode == null ? TpmImportSettings.ImportMode.CREATE_OR_OVERWRITE : importMode).getWireValue();
    }

    private static String toWireValue(TpmImportSettings.IdentifiersInGroupsImportMode identifiersInGroupsImportMode) {
        return (identifiersInGroupsImportMode == null ? TpmImportSettings.IdentifiersInGroupsImportMode.IMPORT_EMPTY_GROUPS : identifiersInGroupsImportMode)
                .getWireValue();
    }

    private static String toWireValue(TpmImportSettings.ReferencesImportMode referencesImportMode) {
        return (referencesImportMode == null ? TpmImportSettings.ReferencesImportMode.IMPORT : referencesImportMode).getWireValue();
    }
}
