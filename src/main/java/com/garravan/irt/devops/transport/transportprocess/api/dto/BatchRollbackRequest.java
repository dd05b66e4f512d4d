package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to roll back the transports imported in one batch.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class BatchRollbackRequest extends AbstractProcessRequest {

    private String batchId;

    public static BatchRollbackRequest create(String batchId, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        BatchRollbackRequest request = new BatchRollbackRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setBatchId(batchId);
        request.setCurrentUserName(currentUserName);
        request.setCurrentUserTechnicalId(currentUserTechnicalId);
        request.setOrganizationId(organizationId);
        request.setUseBatchSqlSession(useBatchSqlSession);
        return request;
    }

    /**
     * Throws IllegalArgumentException naming every missing value.
     */
    public void validate() {
        Validator.argsValidator("Invalid BatchRollbackRequest: ").enableErrorsAggregation()
            .requireStringIsNotBlank(batchId, "batchId is required")
            .requireStringIsNotBlank(getOrganizationId(), "organizationId is required")
            .requireStringIsNotBlank(getCurrentUserName(), "currentUserName is required")
            .throwIfAtLeastOneErrorRegistered();
    }
}
