package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Public API V1 view of an integration object (test object) with its platform specific data.
 */
@Getter
@Setter
@ToString
public class IntegrationObjectV1 {

    @Schema(requiredMode = REQUIRED)
    private String id;
    @Schema(requiredMode = REQUIRED)
    private String agentId;
    private String hcpObjectDataId;
    private String proObjectDataId;
    private String hash;
    @Schema(requiredMode = REQUIRED)
    private IntegrationObjectType objectType;
    private Date lastSynchronizationDate;
    private Date testConfigurationModificationDate;
    private String testConfigurationModifiedBy;
    private String recordingConfigurationId;
    private String testConfigurationId;
    private boolean deleted;
    private TestConfigurationV1 testConfiguration;
    private RecordingConfigurationV1 recordingConfiguration;
    private ProIntegrationObjectDataV1 proIntegrationObjectData;
    private CpiIntegrationObjectDataV1 cpiIntegrationObjectData;

    /**
     * Maps the object and the platform data it holds (PRO or CPI); null for null.
     */
    public static IntegrationObjectV1 fromIntegrationObject(IntegrationObject integrationObject) {
        if (integrationObject == null) {
            return null;
        }
        IntegrationObjectStructMapperV1 mapper = IntegrationObjectStructMapperV1.INSTANCE;
        IntegrationObjectV1 integrationObjectV1 = mapper.integrationObjectToIntegrationObjectV1(integrationObject);
        if (integrationObject.getObjectData() instanceof ProIntegrationObjectData proIntegrationObjectData) {
            integrationObjectV1.setProIntegrationObjectData(mapper.proIntegrationObjectDataToProIntegrationObjectDataV1(proIntegrationObjectData));
        } else if (integrationObject.getObjectData() instanceof CpiIntegrationObjectData cpiIntegrationObjectData) {
            integrationObjectV1.setCpiIntegrationObjectData(mapper.cpiIntegrationObjectDataToCpiIntegrationObjectDataV1(cpiIntegrationObjectData));
        }
        return integrationObjectV1;
    }
}
