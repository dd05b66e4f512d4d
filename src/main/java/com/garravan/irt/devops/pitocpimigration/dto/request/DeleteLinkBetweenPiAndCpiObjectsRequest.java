package com.garravan.irt.devops.pitocpimigration.dto.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to remove the link between a PI object and a CPI iFlow.
 */
@Data
@NoArgsConstructor
public class DeleteLinkBetweenPiAndCpiObjectsRequest {

    private String piIntegrationObjectId;
    private String cpiIFlowId;
}
