package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What createing a design time artifact sends: ids, package, content (zip) and attributes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateIFlowRequest {

    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    private byte[] bundledModel;
    private AdditionalAttributes additionalAttrs;
}
