package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Artifact resource.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactResource {

    private String resourceCategory;
    private String resourceType;
    private Date resourceLocation;
    private String resourceName;
    private Date resourceExtension;
    private String value;
    private String key;
}
