package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create message mapping request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateMessageMappingRequest {

    private String bundledModel;
    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
}
