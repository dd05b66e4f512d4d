package com.garravan.irt.ai.application.documentation.embedding;

import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores an embedding computed through the real-time API as the documentation's completed
 * embedding, replacing any earlier one.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingInlinePersistenceService {

    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;

    @Transactional
    public void persistEmbedding(IflowDocumentation iflowDocumentation, float[] embeddingVector, String embeddingModel, String organizationId) {
        log.debug("#persistEmbedding documentationId={} dimensions={} model={} organizationId={}",
                iflowDocumentation.getId(), embeddingVector.length, embeddingModel, organizationId);
        iflowDocumentationEmbeddingDao.upsertCompletedEmbedding(
                iflowDocumentation.getId(),
                iflowDocumentation.getTrackedObjectId(),
                toVectorLiteral(embeddingVector),
                embeddingModel,
                new Date(),
                iflowDocumentation.getAgentId(),
                organizationId
        );
    }

    /**
     * The pgvector text form, e.g. {0.5f, -1.0f} gives "[0.5,-1.0]".
     */
    static String toVectorLiteral(float[] vector) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < vector.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(vector[i]);
        }
        return sb.append(']').toString();
    }
}
