package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An imported archive of the ESR with its metadata and payload.
 */
@Getter
@Setter
public class ImportedArchiveInputData extends ResourceConversionInputData {

    private ImportedArchiveMetadata importedArchiveMetadata;
    private byte[] importedArchivePayload;

    @Override
    public ResourceType getType() {
        return ResourceType.IMPORTED_ARCHIVE;
    }

    /**
     * Identity of the imported archive in the ESR.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ImportedArchiveMetadata {
        private String name;
        private String namespace;
        private String swcId;

        /**
         * The name as used for file and folder names.
         */
        @JsonIgnore
        public String getFormattedName() {
            return FileNameFormatter.formatStringForFileName(name);
        }
    }
}
