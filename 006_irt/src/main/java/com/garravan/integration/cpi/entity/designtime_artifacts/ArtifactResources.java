package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Artifact resources.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactResources {

    private String resourceList;
    private String referenceList;
}
