package com.garravan.irt.changetracking.apiproxypoliciesupdate.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Progress and outcome of an update of the Garravan error handling policies, kept in the
 * "updateGarravanPoliciesResultsMap" under its request id.
 */
@Getter
@Setter
public class UpdateGarravanPoliciesResult extends AbstractProgressResult {

    public static final String RESULTS_MAP = "updateGarravanPoliciesResultsMap";

    private Status status = Status.IN_PROGRESS;
    private UpdateGarravanPoliciesRequest initialRequest;
    private List<String> updatedApiProxies = new ArrayList<>();
    /**
     * Keyed by API proxy name.
     */
    private Map<String, String> apiProxyNameToErrorMessage = new LinkedHashMap<>();
    private String errorMessage;

    public UpdateGarravanPoliciesResult(String requestId, String organizationId) {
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
