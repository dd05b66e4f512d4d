package com.garravan.irt.common.model.devops;

import java.io.Serializable;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * How each kind of Cloud TPM content is imported when B2B content is transported; a null mode
 * stands for the default.
 */
@Data
@NoArgsConstructor
public class TpmImportSettings implements Serializable {

    private ImportMode singleIdentifiers;

    private ImportMode identifierGroups;

    private IdentifiersInGroupsImportMode identifiersInGroups;

    private ImportMode systemCommunicationChannels;

    private ImportMode parameters;

    private ImportMode activityParameters;

    private ImportMode security;

    private ReferencesImportMode migReferences;

    private ReferencesImportMode magReferences;

    /**
     * What happens to content that already exists in the target tenant.
     */
    @Getter
    public enum ImportMode {
        CREATE_OR_OVERWRITE("CreateOrOverwrite"),
        CREATE_ONLY("CreateOnly"),
        SKIP("Skip");

        private final String wireValue;

        ImportMode(String wireValue) {
            this.wireValue = wireValue;
        }
    }

    /**
     * Whether the identifiers inside imported groups are imported too.
     */
    @Getter
    public enum IdentifiersInGroupsImportMode {
        IMPORT_EMPTY_GROUPS("ImportEmptyGroups"),
        IMPORT_WITH_IDENTIFIERS("ImportWithIdentifiers");

        private final String wireValue;

        IdentifiersInGroupsImportMode(String wireValue) {
            this.wireValue = wireValue;
        }
    }

    /**
     * Whether referenced MIGs and MAGs are imported.
     */
    @Getter
    public enum ReferencesImportMode {
        IMPORT("Import"),
        SKIP("Skip");

        private final String wireValue;

        ReferencesImportMode(String wireValue) {
            this.wireValue = wireValue;
        }
    }
}
