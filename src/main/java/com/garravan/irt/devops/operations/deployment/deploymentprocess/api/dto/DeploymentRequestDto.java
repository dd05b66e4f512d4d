package com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What a deployment process does: deploy or undeploy the selected runtime artifacts of a CPI
 * agent, how many at a time and how long to wait for each.
 */
@Getter
@Setter
@ToString
public class DeploymentRequestDto implements Serializable {

    private String agentId;
    private List<String> trackedObjectIds = new ArrayList<>();
    private Operation operation = Operation.DEPLOY;
    /**
     * Runtime location the artifacts go to; the agent's default runtime when empty.
     */
    private String runtimeLocationId;
    /**
     * Artifacts the selected ones depend on (undeploy: that depend on them) are processed too.
     */
    private boolean deployMissingDependentArtifacts;
    private boolean deployNonIflowToChosenRuntime;
    private boolean processDependentArtifactsForcibly;
    private int deploymentBatchSize = 5;
    private int deploymentDelayInSeconds = 0;
    private int deploymentTimeoutInSeconds = 300;

    /**
     * What is done with the artifacts.
     */
    public enum Operation {
        DEPLOY,
        UNDEPLOY
    }
}
