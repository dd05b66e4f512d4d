package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A reference of an artifact to another one (e.g. a script collection or function library).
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
