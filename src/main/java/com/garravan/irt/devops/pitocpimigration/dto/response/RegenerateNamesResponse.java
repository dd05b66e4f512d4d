package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The iFlows of a pipeline migration with their names computed again.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegenerateNamesResponse {

    private List<IFlowMigrationData> inboundIflowMigrationDataList;
    private List<IFlowMigrationData> outboundIflowMigrationDataList;
}
