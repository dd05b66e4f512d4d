/*
 * Holds the state of one migration run: the fixed request plus values filled in as the run
 * proceeds, such as CPI resources, per-iflow results, the target agent and the package. Fields
 * marked JsonIgnore stay out of Jackson output, so the serialized form carries mainly the request
 * and the uploaded partner directory parameters. The two list getters create their list on first
 * call, so callers can append without a null check.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@Setter
public class MigrationProcessContext extends MigrationProcessAbstractContext {

    private final MigrationRequest migrationRequest;
    private List<PdParamShortInfo> uploadedPartnerDirectoryParameters;
    @JsonIgnore
    private String piIntegrationObjectId;
    @JsonIgnore
    private List<CpiResource> cpiResources;
    @JsonIgnore
    private List<MigrationResult.IFlowMigrationResult> iflowMigrationResults;
    @JsonIgnore
    private Date migratedAt;
    @JsonIgnore
    private Agent targetAgent;

    @JsonIgnore
    private IntegrationPackage integrationPackage;
    @JsonIgnore
    private MigrationCheckRequest migrationCheckRequest;
    @JsonIgnore
    private String iflowDescription;

    // key - object type, item - object's name
    @JsonIgnore
    private Map<TrackedObjectType, List<String>> typeToPartnerDirectoryObjectsForSynchronization;

    public MigrationProcessContext(
        String requestId,
        String organizationId,
        MigrationRequest migrationRequest
    ) {
        super(requestId, organizationId);
        this.migrationRequest = migrationRequest;
        // An EnumMap keeps keys in TrackedObjectType declaration order and rejects null keys.
        // Creating it here means callers never meet a null map unless a setter replaces it.
        typeToPartnerDirectoryObjectsForSynchronization = new EnumMap<>(TrackedObjectType.class);
    }

    public List<PdParamShortInfo> getUploadedPartnerDirectoryParameters() {
        // A setter may set null, and the next call then swaps in a fresh empty list.
        if (uploadedPartnerDirectoryParameters == null) {
            uploadedPartnerDirectoryParameters = new ArrayList<>();
        }
        return uploadedPartnerDirectoryParameters;
    }

    public List<MigrationResult.IFlowMigrationResult> getIflowMigrationResults() {
        if (iflowMigrationResults == null) {
            iflowMigrationResults = new ArrayList<>();
        }
        return iflowMigrationResults;
    }

    @Override
    public String getProcessTitle() {
        return "Migration process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return migrationRequest;
    }

    public void setStage(MigrationProcessStage migrationProcessStage) {
        // Stores the enum constant's name in the inherited string field, so
        // MigrationProcessStage.valueOf can turn it back into the constant.
        this.stage = migrationProcessStage.name();
    }

    /**
     * Name and tracked object type of one partner directory parameter uploaded during the run.
     */
    public record PdParamShortInfo(String name, TrackedObjectType objectType) {
    }

}
