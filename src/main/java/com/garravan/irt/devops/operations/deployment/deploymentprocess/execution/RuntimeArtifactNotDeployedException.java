package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

/**
 * Raised when an artifact to undeploy is not deployed, so it is skipped.
 */
public class RuntimeArtifactNotDeployedException extends RuntimeException {

    public RuntimeArtifactNotDeployedException() {
        super("Runtime artifact is not deployed");
    }
}
