package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runtime artifact identifier.
 */
@Data
@Builder
@NoArgsConstructor
public class RuntimeArtifactIdentifier {

}
