package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deployed artifact.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeployedArtifact {

    private String deployState;
    private String id;
    private String semanticState;
}
