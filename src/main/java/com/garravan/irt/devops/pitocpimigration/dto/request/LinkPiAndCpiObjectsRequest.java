package com.garravan.irt.devops.pitocpimigration.dto.request;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to link a PI object with the CPI iFlows migrated from it (outside the migration).
 */
@Data
@NoArgsConstructor
public class LinkPiAndCpiObjectsRequest {

    private String piIntegrationObjectId;
    private List<String> cpiIntegrationObjectIds;
}
