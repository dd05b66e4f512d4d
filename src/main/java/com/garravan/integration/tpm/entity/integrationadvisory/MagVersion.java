package com.garravan.integration.tpm.entity.integrationadvisory;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mag version.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class MagVersion extends IntegrationAdvisoryObjectVersion {

    private String baseMagVersionId;
    private String magMappingType;
    private String sourceMigVersionId;
    private String targetMigVersionId;
}
