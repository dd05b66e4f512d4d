package com.garravan.irt.common.model.iflowdocumentation;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of a nearest-neighbour search over the documentation embeddings: the documentation, its
 * iFlow and agent, and the cosine distance to the query vector.
 */
@Data
@NoArgsConstructor
public class EmbeddingSearchResult {

    private String documentationId;
    private String trackedObjectId;
    private String agentId;
    private double distance;
}
