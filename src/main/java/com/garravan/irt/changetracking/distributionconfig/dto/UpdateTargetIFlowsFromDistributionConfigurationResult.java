package com.garravan.irt.changetracking.distributionconfig.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Progress and outcome of copying the source iFlow of a distribution configuration to its target
 * iFlows, kept in "updateTargetIFlowsFromDistributionConfigurationResultsMap" under its request id.
 */
@Getter
@Setter
public class UpdateTargetIFlowsFromDistributionConfigurationResult extends AbstractProgressResult {

    public static final String RESULTS_MAP = "updateTargetIFlowsFromDistributionConfigurationResultsMap";

    private Status status = Status.IN_PROGRESS;
    private String distributionConfigurationId;
    private List<String> targetIFlowNames = new ArrayList<>();
    private List<String> updatedIFlows = new ArrayList<>();
    private List<String> deployedIFlows = new ArrayList<>();
    /**
     * Keyed by target iFlow technical name.
     */
    private Map<String, String> targetIflowUploadErrorsMap = new LinkedHashMap<>();
    private Map<String, String> targetIflowDeploymentErrorsMap = new LinkedHashMap<>();
    private String errorMessage;

    public UpdateTargetIFlowsFromDistributionConfigurationResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    @Override
    public String resultsMapName() {
        return RESULTS_MAP;
    }

    public enum Status {
        IN_PROGRESS,
        FINISHED_SUCCESSFULLY,
        FINISHED_WITH_ERRORS,
        FAILED
    }
}
