package com.garravan.irt.dao;

import com.garravan.irt.common.model.iflowdocumentation.EmbeddingSearchResult;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for iflow documentation embedding rows; statements in the XML file of the same name.
 */
@Mapper
public interface IflowDocumentationEmbeddingMapper {

    List<Map<String, Object>> findFailedEmbeddingInfoPerAgent(String agentId, String organizationId);

    boolean isEmbeddingAvailable();

    List<EmbeddingSearchResult> searchTopK(String vectorLiteral, String agentId, String organizationId, int topK);

    List<IflowDocumentation> findDocumentationsWithoutEmbedding(int limit, String agentId, String organizationId);

    int markInBatchEmbeddingsAsFailedPerAgent(String errorMessage, String agentId, String organizationId);

    /**
     * Inserts or replaces the documentation's embedding as COMPLETED (real-time path).
     */
    void upsertCompletedEmbedding(String documentationId, String trackedObjectId, String embeddingVector,
            String embeddingModel, Date updatedAt, String agentId, String organizationId);

    /**
     * Inserts or resets the embedding rows of the documentations as IN_BATCH of the given batch.
     */
    void upsertInBatchEmbeddings(List<String> documentationIds, String batchId, String embeddingModel,
            Date updatedAt, String agentId, String organizationId);

    /**
     * Stores the vector of one documentation of the batch and marks it COMPLETED.
     */
    int completeInBatchEmbedding(String documentationId, String batchId, String embeddingVector,
            String embeddingModel, Date updatedAt, String agentId, String organizationId);

    /**
     * Marks the IN_BATCH embedding rows of the batch FAILED with the message.
     */
    int markEmbeddingsAsFailedByBatchId(String batchId, String errorMessage, Date updatedAt,
            String agentId, String organizationId);

    /**
     * Inserts or updates the embedding rows of the documentations as FAILED with the message.
     */
    void upsertFailedEmbeddings(List<String> documentationIds, String errorMessage, Date updatedAt,
            String agentId, String organizationId);
}
