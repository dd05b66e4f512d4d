package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names a deployed artifact: its runtime id (when known) and technical name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RuntimeArtifactIdentifier {

    private String runtimeArtifactId;
    private String technicalName;
}
