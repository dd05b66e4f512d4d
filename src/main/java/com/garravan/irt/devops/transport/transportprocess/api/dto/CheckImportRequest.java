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
 * Request to check the import of PI file or CTS transports, optionally only those whose target is the synchronized agent.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CheckImportRequest extends AbstractProcessRequest {

    private List<String> transportIds = new ArrayList<>();
    /**
     * When set, only transports whose target landscape item has this agent are checked.
     */
    private String synchronizedTargetAgentId;
    private boolean skipPermissionsCheck;

    public static CheckImportRequest create(List<String> transportIds, String synchronizedTargetAgentId, boolean skipPermissionsCheck, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        CheckImportRequest request = new CheckImportRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setTransportIds(new ArrayList<>(transportIds));
        request.setSynchronizedTargetAgentId(synchronizedTargetAgentId);
        request.setSkipPermissionsCheck(skipPermissionsCheck);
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
        Validator.argsValidator("Invalid CheckImportRequest: ").enableErrorsAggregation()
            .requireObjectIsNotNull(transportIds, "transportIds are required")
            .requireStringIsNotBlank(getOrganizationId(), "organizationId is required")
            .requireStringIsNotBlank(getCurrentUserName(), "currentUserName is required")
            .throwIfAtLeastOneErrorRegistered();
    }
}
