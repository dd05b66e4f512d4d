package com.garravan.irt.changetracking.distributionconfig.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Creates the distribution configuration of a source iFlow (given by its tracked object id), with
 * its settings.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateDistributionConfigurationRequest {

    private String sourceIFlowTrackedObjectId;
    private boolean deployUploadedObjects;
    private boolean updateTargetObjectsAutomatically;
}
