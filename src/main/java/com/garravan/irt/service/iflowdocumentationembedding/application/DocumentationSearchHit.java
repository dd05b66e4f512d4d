package com.garravan.irt.service.iflowdocumentationembedding.application;

/**
 * One semantic search hit: the documentation, its iFlow and agent, and the cosine distance to the
 * query (0 is identical).
 */
public record DocumentationSearchHit(
    String documentationId,
    String trackedObjectId,
    String agentId,
    double distance
) {
}
