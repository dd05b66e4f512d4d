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
 * Request to complete the given transports on their target landscape items.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CompleteTransportRequest extends AbstractProcessRequest {

    private List<String> transportIds = new ArrayList<>();

    public static CompleteTransportRequest create(List<String> transportIds, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        CompleteTransportRequest request = new CompleteTransportRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setTransportIds(new ArrayList<>(transportIds));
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
        Validator.argsValidator("Invalid CompleteTransportRequest: ").enableErrorsAggregation()
            .requireCollectionIsNotEmpty(transportIds, "transportIds are required")
            .requireStringIsNotBlank(getOrganizationId(), "organizationId is required")
            .requireStringIsNotBlank(getCurrentUserName(), "currentUserName is required")
            .throwIfAtLeastOneErrorRegistered();
    }
}
