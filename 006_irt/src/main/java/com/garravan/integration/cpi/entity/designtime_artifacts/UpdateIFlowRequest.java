package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Update i flow request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateIFlowRequest {

    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    private String bundledModel;
    private String comment;
    private List<String> additionalAttrs;
}
