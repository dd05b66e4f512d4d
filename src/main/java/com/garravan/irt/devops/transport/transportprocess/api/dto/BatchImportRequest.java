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
 * Request to import several transports together as one batch.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class BatchImportRequest extends AbstractProcessRequest {

    private String batchId;
    private List<String> transportIds = new ArrayList<>();
    private boolean doNotActivateChangelist;

    public static BatchImportRequest create(List<String> transportIds, boolean doNotActivateChangelist, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        BatchImportRequest request = new BatchImportRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setBatchId(UUID.randomUUID().toString());
        request.setTransportIds(new ArrayList<>(transportIds));
        request.setDoNotActivateChangelist(doNotActivateChangelist);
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
        Validator.argsValidator("Invalid BatchImportRequest: ").enableErrorsAggregation()
            .requireStringIsNotBlank(batchId, "batchId is required")
            .requireStringIsNotBlank(getOrganizationId(), "organizationId is required")
            .requireStringIsNotBlank(getCurrentUserName(), "currentUserName is required")
            .throwIfAtLeastOneErrorRegistered();
    }
}
