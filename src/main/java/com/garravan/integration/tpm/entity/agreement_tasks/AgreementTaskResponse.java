package com.garravan.integration.tpm.entity.agreement_tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Agreement task response: the id of the asynchronous task (deploy, undeploy, redeploy of an
 * agreement) and its execution status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AgreementTaskResponse(String taskId, ExecutionStatus executionStatus) {

    /**
     * Status of the task (e.g. IN_PROGRESS, COMPLETED, FAILED) and its message.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ExecutionStatus(String status, String message) {
    }
}
