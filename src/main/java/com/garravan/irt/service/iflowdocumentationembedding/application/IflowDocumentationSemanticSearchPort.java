package com.garravan.irt.service.iflowdocumentationembedding.application;

import java.util.List;

/**
 * Semantic search over the embedded iFlow documentation of an agent.
 */
public interface IflowDocumentationSemanticSearchPort {

    /**
     * Whether the embedding store can be searched at all (PostgreSQL with pgvector).
     */
    boolean isAvailable();

    /**
     * The documentations closest in meaning to the query, best first, at most topK.
     *
     * @throws ContentSearchNotSupportedException when semantic search cannot run for the caller
     */
    List<DocumentationSearchHit> search(String query, String organizationId, String agentId, int topK);
}
