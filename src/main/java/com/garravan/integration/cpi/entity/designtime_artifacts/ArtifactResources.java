package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of an artifact (scripts, mappings, schemas ...) and its references to other
 * artifacts.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactResources {

    private List<ArtifactResource> resourceList;
    private List<ArtifactReference> referenceList;
}
