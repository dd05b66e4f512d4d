package com.garravan.integration.tpm.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agreement metadata.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class AgreementMetadata extends TpmObjectMetadata implements TpmObjectVersion {

    private VersionInfo versionInfo;
    private String b2bScenarioDetailsId;
    private String uniqueId;
    private String versionGroupId;
    private int versionNumber;
    private String versionNotes;
}
