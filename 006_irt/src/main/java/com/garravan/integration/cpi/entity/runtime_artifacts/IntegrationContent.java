package com.garravan.integration.cpi.entity.runtime_artifacts;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integration content.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationContent {

    private String status;
    private String id;
    private Date deployedOn;
    private String externalId;
    private String version;
    private String deployedBy;
    private String type;
    private String runtimeLocationId;
}
