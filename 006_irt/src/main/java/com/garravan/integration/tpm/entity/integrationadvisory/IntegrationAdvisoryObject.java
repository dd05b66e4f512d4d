package com.garravan.integration.tpm.entity.integrationadvisory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integration advisory object.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationAdvisoryObject {

    private String importCorrelationGroupId;
    private String versionId;
    private String importCorrelationObjectId;
    private String status;
}
