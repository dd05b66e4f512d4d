package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request for the migration of a checked operation mapping: the target agent and package, the iFlow to create and,
 * in B2B mode, the B2B scenario and agreement to link it to.
 */
@Getter
@Setter
@ToString
public class OperationMappingMigrationRequest extends AbstractProcessRequest {

    private String cpiAgentId;
    /**
     * The archive the check of the operation mapping built (its preview's inputDataArchiveName).
     */
    private String archiveName;
    private String iflowTrackedObjectId;
    private String iflowName;
    private String packageTechnicalName;
    private String agreementName;
    private String b2bScenarioName;
    private String iflowProcessDirectUrl;
    private boolean b2bMode;

    /**
     * Collects every violation before throwing.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "OperationMappingMigrationRequest is not valid: ");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(archiveName, "archiveName must be defined");
        if (b2bMode) {
            validator.requireStringIsNotBlank(agreementName, "agreementName must be defined in B2B mode");
        } else {
            validator.requireStringIsNotBlank(iflowTrackedObjectId, "iflowTrackedObjectId must be defined");
        }
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
