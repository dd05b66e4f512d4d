package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Artifact reference.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactReference {

    private String type;
    private String bundleSymbolicName;
    private String packageTechnicalName;
}
