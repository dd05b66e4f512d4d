package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one migration check of an operation mapping: the request and the preview it produced.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class OperationMappingMigrationCheckProcessContext extends MigrationProcessAbstractContext {

    private final OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;
    private MigrationPreview migrationPreview;

    public OperationMappingMigrationCheckProcessContext(String requestId, String organizationId,
                                                        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest) {
        super(requestId, organizationId);
        this.operationMappingMigrationCheckRequest = operationMappingMigrationCheckRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration check process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return operationMappingMigrationCheckRequest;
    }
}
