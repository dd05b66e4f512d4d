package com.garravan.integration.tpm.entity.integrationadvisory;

import com.garravan.integration.tpm.entity.TpmObjectVersion;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integration advisory object version.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationAdvisoryObjectVersion implements TpmObjectVersion {

    private String importCorrelationObjectId;
    private CloudTpmObjectType objectType;
    private String versionId;
    private String status;
    private Date modifiedDate;
    private String objectId;
    private String name;
    private String modifiedBy;
    private String version;
    private String importCorrelationGroupId;

    /**
     * The version is shown under the object's name.
     */
    @Override
    public String getDisplayedName() {
        return name;
    }
}
