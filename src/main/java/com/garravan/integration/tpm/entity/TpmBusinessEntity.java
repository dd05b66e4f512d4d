package com.garravan.integration.tpm.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tpm business entity.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class TpmBusinessEntity extends TpmObjectMetadata {

    private ArtifactProperties artifactProperties;
    private List<TpmCertificate> certificates;
    private String certificateStatus;
    private String parentId;
    private String id;
}
