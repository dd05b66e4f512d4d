package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.event.Level;

/**
 * State of a deployment (or undeployment) of runtime artifacts on a CPI agent: the request, the
 * objects, the edge runtimes involved and the counts of the outcomes.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class DeploymentProcess extends AbstractProgressResult {

    private DeploymentProcessRequest request;
    @ToString.Exclude
    private Agent agent;
    @ToString.Exclude
    private List<TrackedObject> trackedObjects = new ArrayList<>();
    private Set<String> edgeRuntimes = new LinkedHashSet<>();
    private Map<String, String> nameToEdgeRuntimeArtifactId = new HashMap<>();
    private int successCount;
    private int failedCount;
    private int skippedCount;
    private int timeoutElapsedCount;
    private volatile boolean cancelled;
    private volatile boolean finished;

    public DeploymentProcess(DeploymentProcessRequest request) {
        super(request.getRequestId(), request.getOrganizationId());
        this.request = request;
    }

    /**
     * Each progress message is published with the state, so the process is read while it runs.
     */
    @Override
    public void logProgress(Level level, String message) {
        super.logProgress(level, message);
        syncResult();
    }

    public synchronized void incSuccessCount() {
        successCount++;
    }

    public synchronized void incFailedCount() {
        failedCount++;
    }

    public synchronized void incSkippedCount() {
        skippedCount++;
    }

    public synchronized void incTimeoutElapsedCount() {
        timeoutElapsedCount++;
    }
}
