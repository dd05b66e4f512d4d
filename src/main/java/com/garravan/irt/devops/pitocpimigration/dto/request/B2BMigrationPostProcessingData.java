/*
 * Holds, with getters but no setters, the B2B-specific values for migration post-processing. It is
 * filled in one constructor call, is serializable, and is carried inside
 * MigrationPostProcessingData.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.AgreementKey;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * The all-args constructor takes its parameters in field declaration order, so reordering fields
 * changes that constructor's signature for every caller.
 */
@Getter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class B2BMigrationPostProcessingData implements Serializable {

    String operationMappingId;
    String cpiAgentId;
    String iflowName;
    String iflowProcessDirectUrl;
    AgreementKey agreementKey;
    String b2bScenarioName;
    B2BMigrationRequestData b2bMigrationRequestData;
}
