package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Update value mapping request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateValueMappingRequest {

    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    private String comment;
    private String bundledModel;
    private List<String> additionalAttrs;
}
