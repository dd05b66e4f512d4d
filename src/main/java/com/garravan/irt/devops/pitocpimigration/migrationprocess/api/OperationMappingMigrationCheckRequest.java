package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request for the migration check of an operation mapping (alone, or for a B2B scenario in B2B mode).
 */
@Getter
@Setter
@ToString
public class OperationMappingMigrationCheckRequest extends AbstractProcessRequest {

    private String operationMappingId;
    private String cpiAgentId;
    private boolean b2bMode;
    private B2BMigrationRequestData b2bMigrationRequestData;
    private List<CpiResource> cpiResources;

    /**
     * Collects every violation before throwing.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "OperationMappingMigrationCheckRequest is not valid: ");
        validator.requireStringIsNotBlank(operationMappingId, "operationMappingId must be defined");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        if (b2bMode) {
            validator.requireObjectIsNotNull(b2bMigrationRequestData, "b2bMigrationRequestData must be defined in B2B mode");
        }
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
