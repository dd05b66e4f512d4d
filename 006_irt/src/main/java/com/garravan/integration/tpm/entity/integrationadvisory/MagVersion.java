package com.garravan.integration.tpm.entity.integrationadvisory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mag version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MagVersion {

    private String baseMagVersionId;
    private String magMappingType;
    private String sourceMigVersionId;
    private String targetMigVersionId;
}
