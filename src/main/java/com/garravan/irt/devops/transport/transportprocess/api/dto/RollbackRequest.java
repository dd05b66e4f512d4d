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
 * Request to roll back the last import of one transport.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class RollbackRequest extends AbstractProcessRequest {

    private String transportId;

    public static RollbackRequest create(String transportId, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        RollbackRequest request = new RollbackRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setTransportId(transportId);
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
        Validator.argsValidator("Invalid RollbackRequest: ").enableErrorsAggregation()
            .requireStringIsNotBlank(transportId, "transportId is required")
            .requireStringIsNotBlank(getOrganizationId(), "organizationId is required")
            .requireStringIsNotBlank(getCurrentUserName(), "currentUserName is required")
            .throwIfAtLeastOneErrorRegistered();
    }
}
