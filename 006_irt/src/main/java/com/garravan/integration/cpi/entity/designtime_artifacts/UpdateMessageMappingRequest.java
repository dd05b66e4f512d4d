package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Update message mapping request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateMessageMappingRequest {

    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    private String comment;
    private String bundledModel;
}
