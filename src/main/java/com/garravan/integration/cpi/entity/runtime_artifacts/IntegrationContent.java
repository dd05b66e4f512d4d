package com.garravan.integration.cpi.entity.runtime_artifacts;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A deployed (runtime) artifact: id, name, type (INTEGRATION_FLOW, VALUE_MAPPING ...), version, status and deployment data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationContent {

    private String id;
    private String externalId;
    private String name;
    private String type;
    private String version;
    private String status;
    private String deployedBy;
    private Date deployedOn;
    private String runtimeLocationId;
}
