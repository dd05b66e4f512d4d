/*
 * Holds the state of one operation mapping migration run: the request it was started with, plus
 * values that later steps fill in, such as the target agent, the check request, the agreement key
 * and the bundled model. Lombok generates getters for every field and setters for the non-final
 * ones. Fields marked JsonIgnore are left out of Jackson output, while agreementKey and
 * b2bMigrationItemId stay visible to it.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class OperationMappingMigrationProcessContext extends MigrationProcessAbstractContext {

    /**
     * Final, so Lombok generates no setter for it. It is set once in the constructor and is what
     * getProcessRequest returns.
     */
    private final OperationMappingMigrationRequest operationMappingMigrationRequest;
    private AgreementKey agreementKey;
    private String b2bMigrationItemId;
    @JsonIgnore
    private boolean enableB2bMigration;
    @JsonIgnore
    private boolean enableDeployMainIflow;
    @JsonIgnore
    private boolean enableActivateAgreement;
    @JsonIgnore
    private TrackedObject iflowTrackedObject;
    @JsonIgnore
    private byte[] bundledModel;
    @JsonIgnore
    private Agent targetAgent;
    @JsonIgnore
    private List<CpiResource> cpiResources;
    /**
     * B2BMigrationService reads the B2B migration data from this field to build both the agreement
     * and the scenario, so it must be set before either call.
     */
    @JsonIgnore
    private OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    public OperationMappingMigrationProcessContext(String requestId, String organizationId, OperationMappingMigrationRequest operationMappingMigrationRequest) {
        super(requestId, organizationId);
        this.operationMappingMigrationRequest = operationMappingMigrationRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return operationMappingMigrationRequest;
    }

    /**
     * Overload that stores the enum constant's name in the inherited stage field. For example, a
     * constant named X is stored as the string "X", so callers pass a typed stage while the
     * context keeps a plain string.
     */
    public void setStage(MigrationProcessStage migrationProcessStage) {
        this.stage = migrationProcessStage.name();
    }
}
