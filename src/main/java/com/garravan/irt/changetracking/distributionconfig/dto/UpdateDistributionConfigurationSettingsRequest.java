package com.garravan.irt.changetracking.distributionconfig.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * New settings of a distribution configuration (given by its tracked object id): whether uploaded
 * target iFlows are deployed and whether target iFlows are updated automatically.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateDistributionConfigurationSettingsRequest {

    private String cpiIFlowDistributionConfigurationId;
    private boolean deployUploadedObjects;
    private boolean updateTargetObjectsAutomatically;
}
