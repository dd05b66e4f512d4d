/*
 * Progress result for an artifact-restore request, holding the current stage, the request that
 * started it, an overall error message, and per-artifact and per-package error messages keyed by
 * id and by name.
 */
package com.garravan.irt.changetracking.artifactrestoring.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class RestoreArtifactsResult extends AbstractProgressResult {

    private Stage stage;
    private RestoreArtifactsRequest initialRequest;
    private Map<String, String> artifactIdToErrorMessage;
    private String errorMessage;
    private Map<String, String> packageNameToErrorMessage;

    public RestoreArtifactsResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * The first four values are working stages and the last three are final outcomes: success,
     * success with warnings, or failure.
     */
    public enum Stage {
        PREPARING_DATA_FOR_ARTIFACTS_RESTORING,
        INITIAL_SYNCHRONIZATION,
        RESTORING_ARTIFACTS,
        POST_SYNCHRONIZATION,
        ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY,
        ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS,
        ARTIFACTS_UPLOADING_FAILED
    }

}
