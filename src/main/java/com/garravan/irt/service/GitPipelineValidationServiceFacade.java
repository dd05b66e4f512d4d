package com.garravan.irt.service;

import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

/**
 * The result of the Git pipeline validation of an iFlow, as the transport validation reads it.
 */
public interface GitPipelineValidationServiceFacade {

    GitPipelineValidationResult getPipelineValidationResult(Agent agent, TrackedObject iFlow);
}
