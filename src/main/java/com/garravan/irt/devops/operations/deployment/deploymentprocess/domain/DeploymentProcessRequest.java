package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The request of a deployment process: who started it and what it does.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class DeploymentProcessRequest extends AbstractProcessRequest {

    private DeploymentRequestDto businessData;
}
