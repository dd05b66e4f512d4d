/*
 * Answers semantic documentation searches by embedding the query with an organization-specific
 * OpenAI client. It turns the vector into a bracketed text literal and asks the embedding DAO for
 * the topK nearest stored documents for the agent and organization. DAO rows become search hits in
 * the order the DAO returns them. Availability is decided by the DAO alone, not by whether a
 * client can be obtained.
 */
package com.garravan.irt.ai.infrastructure.documentation;

import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.iflowdocumentation.EmbeddingSearchResult;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.service.iflowdocumentationembedding.application.ContentSearchNotSupportedException;
import com.garravan.irt.service.iflowdocumentationembedding.application.DocumentationSearchHit;
import com.garravan.irt.service.iflowdocumentationembedding.application.IflowDocumentationSemanticSearchPort;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class OpenAiDocumentationSemanticSearchAdapter implements IflowDocumentationSemanticSearchPort {

    private final PropertyBasedOpenAIClientProvider propertyBasedOpenAIClientProvider;
    private final IflowDocumentationEmbeddingDao embeddingDao;

    @Override
    public boolean isAvailable() {
        return embeddingDao.isEmbeddingAvailable();
    }

    @Override
    public List<DocumentationSearchHit> search(String query, String organizationId, String agentId, int topK) {
        // Logs only the query length, never the query text; a null query logs length 0.
        log.debug("#search: organizationId={}, agentId={}, topK={}, queryLength={}", organizationId, agentId, topK, query != null ? query.length() : 0);
        try {
            // A blank or null query returns an empty list before any client lookup or embedding
            // call is made.
            if (StringUtils.isBlank(query)) {
                return List.of();
            }
            OpenAIClient openAIClient = propertyBasedOpenAIClientProvider.getEmbeddingClient(organizationId);
            float[] queryVector = openAIClient.embed(query);
            // A null embedding is treated as no match rather than as an error.
            if (queryVector == null) {
                return List.of();
            }
            // For example the vector {0.5f, -0.25f} becomes "[0.5,-0.25]".
            String vectorLiteral = toVectorLiteral(queryVector);
            List<EmbeddingSearchResult> embeddingSearchResults = embeddingDao.searchTopK(vectorLiteral, agentId, organizationId, topK);
            List<DocumentationSearchHit> hits = getDocumentationSearchHits(embeddingSearchResults);
            // Similarity is logged as 1 minus distance, so a distance of 0.25 prints as
            // distance=0.250000, similarity=0.7500.
            hits.forEach(hit -> log.debug("#search result: documentationId={}, trackedObjectId={}, distance={}, similarity={}",
                    hit.documentationId(), hit.trackedObjectId(), String.format("%.6f", hit.distance()), String.format("%.4f", 1.0 - hit.distance())));
            return hits;
        } catch (IllegalArgumentException e) {
            throw new ContentSearchNotSupportedException(ContentSearchNotSupportedException.Reason.OPEN_AI_KEY_MISSING,
                    "Semantic search unavailable: " + e.getMessage());
        } catch (Exception e) {
            // All other failures are wrapped with the organization and agent ids; exceptions
            // thrown from the catch above are not caught again here.
            throw new ApplicationException("Failed to search documentation embeddings for organizationId=" + organizationId + ", agentId=" + agentId, e);
        }
    }

    private static List<DocumentationSearchHit> getDocumentationSearchHits(List<EmbeddingSearchResult> embeddingSearchResults) {
        List<DocumentationSearchHit> documentationSearchHits = new ArrayList<>();
        for (EmbeddingSearchResult embeddingSearchResult : embeddingSearchResults) {
            documentationSearchHits.add(new DocumentationSearchHit(embeddingSearchResult.getDocumentationId(),
                    embeddingSearchResult.getTrackedObjectId(),
                    embeddingSearchResult.getAgentId(),
                    embeddingSearchResult.getDistance()));
        }
        return documentationSearchHits;
    }

    /**
     * Joins the floats with commas using Float's default string form inside square brackets; an
     * empty array gives "[]".
     */
    private String toVectorLiteral(float[] vector) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < vector.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(vector[i]);
        }
        sb.append("]");
        return sb.toString();
    }
}
