package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One resource of an artifact: name, type, category, location and file extension.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactResource {

    private String resourceName;
    private String resourceType;
    private String resourceCategory;
    private String resourceLocation;
    private String resourceExtension;
}
