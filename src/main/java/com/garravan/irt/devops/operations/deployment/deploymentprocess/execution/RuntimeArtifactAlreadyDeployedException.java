package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

/**
 * Raised when an artifact to deploy is already deployed on its runtime, so it is skipped.
 */
public class RuntimeArtifactAlreadyDeployedException extends RuntimeException {

    public RuntimeArtifactAlreadyDeployedException(String message) {
        super(message);
    }
}
