package com.garravan.integration.tpm.entity.integrationadvisory;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integration advisory object version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationAdvisoryObjectVersion {

    private String importCorrelationObjectId;
    private String objectType;
    private String versionId;
    private String status;
    private Date modifiedDate;
    private String objectId;
    private String name;
    private String modifiedBy;
    private String version;
    private String importCorrelationGroupId;
}
