package com.garravan.irt.testing.cpihelper.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request of the CPI helper browser integration: which tenant, package and artifact (or resource
 * of an artifact) the user is looking at, and what it wants to do with it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CpiHelperIntegrationRequest {

    private String systemId;
    private String tenantHost;
    private String packageTechnicalName;
    private String artifactTechnicalName;
    private String objectType;
    private String resourceObjectType;
    private String fullName;
    private String operation;
    private String messageGuid;
}
