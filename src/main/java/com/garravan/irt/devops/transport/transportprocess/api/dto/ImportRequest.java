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
 * Request to import one transport to its next target landscape item.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ImportRequest extends AbstractProcessRequest {

    private String transportId;
    private boolean doNotActivateChangelist;
    private boolean suppressValidationWhenPossible;
    /**
     * Id of the replication process that started the import, if any.
     */
    private String replicationProcessId;

    public static ImportRequest create(String transportId, boolean doNotActivateChangelist, boolean suppressValidationWhenPossible, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        ImportRequest request = new ImportRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setTransportId(transportId);
        request.setDoNotActivateChangelist(doNotActivateChangelist);
        request.setSuppressValidationWhenPossible(suppressValidationWhenPossible);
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
        Validator.argsValidator("Invalid ImportRequest: ").enableErrorsAggregation()
            .requireStringIsNotBlank(transportId, "transportId is required")
            .requireStringIsNotBlank(getOrganizationId(), "organizationId is required")
            .requireStringIsNotBlank(getCurrentUserName(), "currentUserName is required")
            .throwIfAtLeastOneErrorRegistered();
    }
}
