package com.garravan.integration.tpm.entity.integrationadvisory;

import com.garravan.integration.tpm.entity.TpmObjectMetadata;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integration advisory object.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationAdvisoryObject extends TpmObjectMetadata {

    private String importCorrelationGroupId;
    private String versionId;
    private String importCorrelationObjectId;
    private String status;
}
